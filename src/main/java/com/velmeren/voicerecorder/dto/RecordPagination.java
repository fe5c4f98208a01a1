package com.velmeren.voicerecorder.dto;

/**
 * Page of the recordings list that the next load fetches, counted from 1.
 */
public class RecordPagination {
    public static final int PAGE_SIZE = 20;

    private int page = 1;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
