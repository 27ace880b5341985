package com.ralnoro.ds.engine;

/** 001's ControlTest, run here against 002's own classes. */
public class ControlOf002Test extends ControlTest {
}
