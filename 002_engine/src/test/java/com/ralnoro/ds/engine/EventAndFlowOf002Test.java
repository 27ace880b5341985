package com.ralnoro.ds.engine;

/** 001's EventAndFlowTest, run here against 002's own classes. */
public class EventAndFlowOf002Test extends EventAndFlowTest {
}
