/*
 * Mutable record of a player's status holding a guid, state, duration, position, volume, an extra
 * value and capability bits. Construction and reset give every field a starting value, and
 * copyFrom overwrites all seven fields from another instance.
 */
package tv.belsario.repackaged;

public class VideoStatus {

    public static int FLAG_GUID = 1;
    public static int FLAG_STATUS = 2;
    public static int FLAG_DURATION = 4;
    public static int FLAG_POSITION = 8;
    public static int FLAG_VOLUME = 16;
    /**
     * Evaluates to 1|2|4|16 = 23; the FLAG_POSITION bit 8 is not part of it.
     */
    public static int FLAG_ALL = FLAG_GUID | FLAG_STATUS | FLAG_DURATION | FLAG_VOLUME;

    public String guid;
    public PlayerState status;
    public int duration;
    public int position;
    public int volume;

    public int extraValue;
    public int capabilities;

    public VideoStatus()
    {
        reset();
    }

    public void reset()
    {
        guid = "UNKNOWN";
        status = PlayerState.UNKNOWN;
        // The numeric fields start at -1, and parseVideoStatus leaves that value in place when a
        // key is absent.
        duration = -1;
        position = -1;
        volume = -1;
        extraValue = -1;
        capabilities = FLAG_ALL;
    }

    public void copyFrom(VideoStatus vs)
    {
        guid = vs.guid;
        status = vs.status;
        duration = vs.duration;
        position = vs.position;
        volume = vs.volume;
        extraValue = vs.extraValue;
        capabilities = vs.capabilities;

    }

    @Override
    public String toString()
    {
        return "VideoStatus [GUID=" + guid + " status=" + status.toString() +
                " du=" + duration + " po=" + position + "]";
    }
}
