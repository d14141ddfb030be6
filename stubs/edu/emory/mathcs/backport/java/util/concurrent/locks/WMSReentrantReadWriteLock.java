package edu.emory.mathcs.backport.java.util.concurrent.locks;

// Stand-in for the library variant's reentrant read/write lock, written from its callers: hands on to the served ReentrantReadWriteLock.
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
