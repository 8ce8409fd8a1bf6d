package unnamed;

import java.io.DataInputStream;

/**
 * Reads the story scripts' code from resource entry 0 and runs it through a ScriptVm.
 */
public final class SpriteLoader {
    public GameScreen game;
    public boolean loaded = false;
    public int currentFrame = -1;
    public short[] blockOffsets;
    public int blockCount;
    public int[] opcodes;
    public int[] operandBytes;
    public int codeLength;
    public ScriptVm vm;
    public ResourceBin resources;
    public int[] instructionWords;

    public SpriteLoader(GameScreen game, ResourceBin resources) {
        this.game = game;
        this.vm = null;
        this.resources = resources;
    }

    /**
     * Runs only after loaded is set. The end of the script block ends the game's script.
     */
    public final void update() {
        if (this.vm != null && this.loaded) {
            this.vm.run();
            if (this.vm.blockEnded) {
                this.game.endScript();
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
            // Layout: an unsigned block count n, then n+1 block offsets (shorts) whose last value
            // is the code length T, then T+1 instruction words, T opcodes and T operand bytes, a
            // signed byte each. For example, n=2 with offsets 0,4,10 gives T=10.
            this.blockCount = stream.readUnsignedShort();
            this.blockOffsets = new short[this.blockCount + 1];
            for (int i = 0; i <= this.blockCount; i++) {
                this.blockOffsets[i] = stream.readShort();
            }
            this.codeLength = this.blockOffsets[this.blockCount];
            this.instructionWords = new int[this.codeLength + 1];
            this.opcodes = new int[this.codeLength];
            this.operandBytes = new int[this.codeLength];
            for (int i = 0; i < this.codeLength + 1; i++) {
                this.instructionWords[i] = stream.readByte();
            }
            for (int i = 0; i < this.codeLength; i++) {
                this.opcodes[i] = stream.readByte();
            }
            for (int i = 0; i < this.codeLength; i++) {
                this.operandBytes[i] = stream.readByte();
            }
        } catch (Exception e) {
            // After a read error the arrays are left partly filled, but the stream is still closed
            // and the VM is built.
            e.printStackTrace();
        }
        this.resources.closeStream();
        this.vm = new ScriptVm(this.game);
        this.vm.setCode(this.blockCount, this.blockOffsets, this.instructionWords, this.opcodes, this.operandBytes);
    }
}
