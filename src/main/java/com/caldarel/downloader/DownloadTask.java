/*
 * Plain mutable record of one download's identity, progress and outcome. Only the id and url are
 * passed to the constructor, and url is the only final field. Every other field starts as an empty
 * string, zero, false or the creation clock, and other code writes it directly.
 */
package com.caldarel.downloader;

/** One download task's live state. */
public class DownloadTask {
    public final String url;
    /**
     * Not final, so the id can be reassigned after construction, unlike url.
     */
    public int id;
    public String title = "", speed = "", eta = "";
    /**
     * Completion percentage as a double; nothing here bounds it or ties it to loaded and total.
     */
    public double pct = 0;
    public long loaded = 0, total = 0;          // bytes so far / total
    public String status = "queued";            // current state, starts as "queued"
    public String error = "", saved = "";       // saved = filesystem path of the saved file
    public String note = "";                    // short status/warning text
    public String customName = "", customFolder = ""; // user-overridden filename / target folder ("" = default)
    public String suggestedName = "";           // suggested base name
    public String format = "", formatLabel = ""; // chosen format / its short label
    public String savedUri = "";                 // content uri of the saved file
    public boolean rangesOk = true;             // false → server won't do byte-ranged resume
    public long added = System.currentTimeMillis();  // creation time (ms)
    public boolean interrupted = false;         // paused mid-download
    public boolean missing = false;             // file is gone from disk
    public int net = 0;                         // connection level this was last started on
    public boolean netWait = false;             // waiting for a working connection

    public DownloadTask(int id, String url) { this.id = id; this.url = url; }
}
