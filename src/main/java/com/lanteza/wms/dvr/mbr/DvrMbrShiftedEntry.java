/*
 * Holds a manifest entry from one stream store together with an index and start and stop values,
 * as a mutable record with public fields. toString formats these values with the store's stream
 * name.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
  public IDvrStreamStore store;
  public DvrManifestEntry entry;
  public long index;
  public long start;
  public long stop;
  
  public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
  {
    this.store = store;
    this.entry = entry;
    this.index = index;
    this.start = start;
    this.stop = stop;
  }
  
  @Override
  public String toString()
  {
    return String.format(FileChunk.replace(882 / 242, ""), index,start,stop,store.getStreamName(),entry); 
  }
}
