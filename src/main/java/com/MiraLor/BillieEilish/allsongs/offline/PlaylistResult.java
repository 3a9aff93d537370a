/*
 * Wraps the entry list as given, without copying it, so later changes to that list show here too.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import java.util.List;

/**
 * The song URLs a fetch found. Empty when the fetch failed or the playlist held none.
 */
public class PlaylistResult {
    public final List<String> entries;

    public PlaylistResult(List<String> entries) {
        this.entries = entries;
    }
}
