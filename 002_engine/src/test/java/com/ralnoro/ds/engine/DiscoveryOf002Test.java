package com.ralnoro.ds.engine;

/** 001's DiscoveryTest, run here against 002's own classes. */
public class DiscoveryOf002Test extends DiscoveryTest {
}
