package edu.emory.mathcs.backport.java.util.concurrent.locks;

// Stand-in for the library variant's read/write lock type, written from its callers: the served ReadWriteLock.
public interface WMSReadWriteLock extends ReadWriteLock
{
}
