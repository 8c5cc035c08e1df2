/*
 * Tests the per-open state holders of the adaptive cache data source: the variable params, which
 * track busyness, content length, metadata, key and last URI across opens, and the volatile
 * params, which count read position, bytes remaining and read length down as bytes arrive.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSourceParamsTest {
    private final Uri a = Uri.parse("http://host/a.mp4");
    private final Uri b = Uri.parse("http://host/b.mp4");

    @Test
    public void variableParamsStayBusyUntilBothFetchesReportAndKeepValuesNotRefetched() {
        AdaptiveCacheDataSourceVariableParams p = new AdaptiveCacheDataSourceVariableParams();
        assertTrue(p.isBusy());
        p.onOpenDataSpec(true, true, new DataSpec(a, 0, C.LENGTH_UNSET, "ka", 0));
        p.onGotContentLength(1000);
        assertTrue(p.isBusy());
        // Busy clears only once both onGotContentLength and onGotMetadata have reported.
        p.onGotMetadata(8000, 1200);
        assertFalse(p.isBusy());
        // The last URI is only set on close.
        assertNull(p.getLastUri());

        // A later open with both flags false leaves busy false and keeps the length and duration
        // already fetched.
        p.onOpenDataSpec(false, false, new DataSpec(a, 500, C.LENGTH_UNSET, "ka", 0));
        assertFalse(p.isBusy());
        assertEquals(1000, p.getContentLength());
        assertEquals(8000, p.getDurationMSFromMetadata());
        p.onCloseDataSpec();
        assertEquals(a, p.getLastUri());

        // Opening b with both flags true resets length and bitrate to -1 and switches the key.
        p.onOpenDataSpec(true, true, new DataSpec(b, 0, C.LENGTH_UNSET, "kb", 0));
        assertTrue(p.isBusy());
        assertEquals(-1, p.getContentLength());
        assertEquals(-1, p.getBitrateFromMetadata());
        assertEquals("kb", p.getKey());
        p.onCloseDataSpec();
        // Closing ends busy even though nothing was reported.
        assertFalse(p.isBusy());
        assertEquals(b, p.getLastUri());
    }

    @Test
    public void volatileParamsCountReadsDownAndRefuseThemWithoutALength() {
        AdaptiveCacheDataSourceVolatileParams p = new AdaptiveCacheDataSourceVolatileParams();
        p.onOpenDataSpec(new DataSpec(a, 100, 1000, "ka", 0));
        assertEquals(100, p.getReadPosition());
        assertEquals(1000, p.getBytesRemaining());
        assertEquals(1, p.getReadLength());
        p.onNewReadLength(4096);
        p.onBytesRead(300);
        assertEquals(400, p.getReadPosition());
        assertEquals(700, p.getBytesRemaining());
        // 4096 − 300 = 3796 of the read length is left; the position is 100 + 300 and the
        // remainder 1000 − 300.
        assertEquals(3796, p.getReadLength());
        p.onBytesRead(4000);
        // A read beyond the 3796 left unsets the read length.
        assertEquals(C.LENGTH_UNSET, p.getReadLength());

        p.onOpenDataSpec(new DataSpec(a, 0, C.LENGTH_UNSET, "ka", 0));
        assertEquals(C.LENGTH_UNSET, p.getBytesRemaining());
        // Without a known length there is nothing to count down, so reads are refused until
        // setBytesRemaining gives one.
        assertThrows(IllegalStateException.class, () -> p.onBytesRead(1));
        p.setBytesRemaining(50);
        p.onBytesRead(50);
        assertEquals(0, p.getBytesRemaining());
    }
}
