/*
 * Fixed table of capture rates. Each rate has a label, a gap between frames, the rate as frames
 * per second (multiplier) and a whole-number frames-per-second count. For each constant the gap is
 * 1000 divided by the multiplier, e.g. 2 per second gives 500.
 */
package zenbelio.com.videoediting;

public enum FrameCount {
    MINUTE("Frame every minute", 60000, 1.f/60.f, 0),
    TWO_MINUTE("Frame every 30 seconds", 30000, 1.f/30.f, 0),
    FOUR_MINUTE("Frame every 15 seconds", 15000, 1.f/15.f, 0),
    TEN_MINUTE("Frame every 6 seconds", 6000, 1.f/6.f, 0),
    THIRTY_MINUTE("Frame every 2 seconds", 2000, 1.f/2.f, 0),
    SIxTY_MINUTE("Frame every 1 second", 1000, 1.f/1.f, 1),
    TWO_SECOND("2 Frames for each second", 500, 2.f/1.f, 2),
    FIVE_SECOND("5 Frames for each second", 200, 5.f/1.f, 5),
    TEN_SECOND("10 Frames for each second", 100, 10.f/1.f, 10),
    TWENTY_SECOND("20 Frames for each second", 50, 20.f/1.f, 20),
    /**
     * 1000 / 30 is about 33.3, stored rounded down as 33.
     */
    THIRTY_SECOND("30 Frames for each second", 33, 30.f/1.f, 30);


    private String label;
    private float multiplier;
    private int increment;
    /**
     * 0 for every rate below one frame per second, since it holds whole frames only.
     */
    private int framesSecond;

    /**
     * Parameter order is label, increment, multiplier, framesSecond, matching the constant
     * declarations above.
     */
    FrameCount(String label, int increment, float multiplier, int framesSecond) {
        this.label = label;
        this.multiplier = multiplier;
        this.increment = increment;
        this.framesSecond = framesSecond;
    }

    public int getFramesSecond() {
        return framesSecond;
    }

    public int getIncrement() {
        return increment;
    }

    public String getLabel() {
        return label;
    }

    public float getMultiplier() {
        return multiplier;
    }

    /**
     * Enum constants are single shared instances, so this changes the value for every user of that
     * constant for the rest of the process.
     */
    public void setFramesSecond(int framesSecond) {
        this.framesSecond = framesSecond;
    }
}
