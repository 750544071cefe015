// Stand-in for the record plugin's RecordState: the recorder states sent to Dart by their id.
package com.llfbandit.record.record;

public enum RecordState {
    PAUSE(0), RECORD(1), STOP(2);

    public final int id;

    RecordState(int id) {
        this.id = id;
    }
}
