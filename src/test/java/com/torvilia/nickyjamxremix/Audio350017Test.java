package com.torvilia.nickyjamxremix;

/** The features of screen Audio350017, made from Audio350020 with its own number: the same tests. */
public class Audio350017Test extends Audio350020Test {
    @Override
    protected Class<? extends AndromoActivity> screen() {
        return Audio350017.class;
    }
}
