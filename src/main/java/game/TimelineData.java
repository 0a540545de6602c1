/*
 * Reads a timeline as a list of clip cells followed by tracks; each track takes the next run of
 * clips in order and becomes their kerning.
 */
package game;

import mojo.DataReader;
import mojo.Application;
import mojo.PoolableObject;

import game.ui.Widget;

public final class TimelineData extends Widget {
    public Kerning[] tracks;
    public Cell[] clips;

    @Override
    public final void readDatum(DataReader reader) {
        // This leading int is read and discarded.
        reader.readInt();
        int clipCount = reader.readShort();
        clips = new Cell[clipCount];
        for (int i = 0; i < clipCount; i++) {
            int reference = reader.readShort();
            PoolableObject clip;
            // High bit clear: an index into objects already read.
            if ((reference & 32768) == 0) {
                clip = reader.objects[reference];
            } else {
                // High bit set: the clip is defined inline, so create it by type and read it here
                clip = Application.instance.createObjectForType(reference & 32767);
                clip.readDatum(reader);
            }
            clips[i] = (Cell) clip;
        }
        int trackCount = reader.readShort();
        tracks = new Kerning[trackCount];
        int clipIndex = 0;
        for (int t = 0; t < trackCount; t++) {
            Kerning track = new Kerning();
            int cellCount = reader.readShort();
            track.clipCount = cellCount;
            // The low bit flags offsetX and the next bit flags offsetY.
            int flags = reader.readBits(2) << 1;
            if (((flags >> 1) & 1) != 0) {
                track.offsetX = reader.readFloat();
            }
            if (((flags >> 2) & 1) != 0) {
                track.offsetY = reader.readFloat();
            }
            // Track clip counts must not add up to more than the clip count. For example, 5 clips
            // with tracks of 2 and 3 give clips 0-1 to the first track and 2-4 to the second.
            for (int c = 0; c < track.clipCount; c++) {
                clips[clipIndex].kerning = track;
                clipIndex++;
            }
            tracks[t] = track;
        }
    }
}
