package unnamed;

import java.io.DataInputStream;

/**
 * Reads keyframe and per-tick motion data from resource entry 0 and runs it through a ScriptVm.
 */
public final class SpriteLoader {
    public GameScreen game;
    public boolean loaded = false;
    public int currentFrame = -1;
    public short[] keyframes;
    public int length;
    public int[] xs;
    public int[] ys;
    public int totalTicks;
    public ScriptVm frames;
    public ResourceBin resources;
    public int[] offsets;

    public SpriteLoader(GameScreen game, ResourceBin resources) {
        this.game = game;
        this.frames = null;
        this.resources = resources;
    }

    /**
     * Runs only after loaded is set. The end of the script block stops the game's transition.
     */
    public final void update() {
        if (this.frames != null && this.loaded) {
            this.frames.run();
            if (this.frames.blockEnded) {
                this.game.stopTransition();
            }
        }
    }

    public final void load(int sprite) {
        DataInputStream stream;
        try {
            stream = this.resources.openEntry(0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Layout: an unsigned count n, then n+1 shorts whose last value is the tick total T,
            // then T+1 offset bytes, T x bytes and T y bytes. Bytes are signed. For example, n=2
            // with shorts 0,4,10 gives T=10.
            this.length = stream.readUnsignedShort();
            this.keyframes = new short[this.length + 1];
            for (int i = 0; i <= this.length; i++) {
                this.keyframes[i] = stream.readShort();
            }
            this.totalTicks = this.keyframes[this.length];
            this.offsets = new int[this.totalTicks + 1];
            this.xs = new int[this.totalTicks];
            this.ys = new int[this.totalTicks];
            for (int i = 0; i < this.totalTicks + 1; i++) {
                this.offsets[i] = stream.readByte();
            }
            for (int i = 0; i < this.totalTicks; i++) {
                this.xs[i] = stream.readByte();
            }
            for (int i = 0; i < this.totalTicks; i++) {
                this.ys[i] = stream.readByte();
            }
        } catch (Exception e) {
            // After a read error the arrays are left partly filled, but the stream is still closed
            // and the VM is built.
            e.printStackTrace();
        }
        this.resources.closeStream();
        this.frames = new ScriptVm(this.game);
        this.frames.setCode(this.length, this.keyframes, this.offsets, this.xs, this.ys);
    }
}
