/*
 * Carries one transport stream segment's data and metrics. A nonzero _dataReference is a handle
 * released through DRMAgentNativeBridge.free, which also resets it to zero; finalize does this as
 * a fallback when the owner never called free.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.internal.AgentSettings;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.List;

public class TSSegmentInfo {
    public long _dataReference;
    public QOSInfo.MediaFragment _mediaFragment;
    public int _segmentSize;
    public List<Subtitle> _subtitles;
    public int _throughPut;
    public int _videoBitRate;

    @Override
    protected void finalize() throws Throwable {
        if (this._dataReference != 0) {
            AgentSettings.log("TSSegmentInfo", "Being finalized but still have a fresh data reference of size " + this._segmentSize + " bytes");
            free();
        }
        super.finalize();
    }

    public synchronized void free() {
        DRMAgentNativeBridge.free(this._dataReference);
        this._dataReference = 0;
    }
}
