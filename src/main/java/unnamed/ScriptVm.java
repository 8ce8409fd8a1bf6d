/*
 * Interprets bytecode scripts one block at a time for a game screen, and hands any opcode it does
 * not handle itself to the host's engine. allocateStatics must run before any ScriptVm is
 * constructed, because the constructor wires the shared static arrays into the instance's memory
 * banks. setCode then supplies the code arrays, enterBlock picks the block, and each run call
 * decodes and executes instructions until a command word is not positive or the block ends. The
 * operand buffers and the result bank are static, so every instance shares them and sees the
 * others' results.
 */
package unnamed;

public final class ScriptVm {

   /**
    * Bank 2 in every instance: a single shared slot.
    */
   private static int[] scratch;
   /**
    * Bank 1: 26 shared slots; opcodes without a destination operand write to fixed slots here (for
    * example 10 to slot 2 and 31 to slot 23), and opcode 37 keeps a bound in slot 24.
    */
   private static int[] resultBank;
   /**
    * Hold the decoded operands of the current instruction, at most 8; kinds hold each operand's
    * tag and indices hold the bank index of bank-reference operands, so a result can be written
    * back to where an operand was read.
    */
   private static int[] operandValues;
   private static int[] operandKinds;
   private static int[] operandIndices;
   private static int operandCount = 0;
   /**
    * Indexed by operand tag 0 to 2: registers, the shared result bank and the shared scratch slot.
    */
   private int[][] memoryBanks;
   /**
    * Pre-incremented on each call, so callStack[0] is never used and at most 15 nested calls fit.
    */
   private int callDepth = 0;
   private int[] callStack;
   /**
    * registers[0] is the current block, [1] the loop counter used by opcodes 6 to 8, [2] a block
    * that opcode 5 enters instead of its operand when not negative, and [3] the number of run
    * calls still to skip.
    */
   private int[] registers;
   private int pc;
   public boolean blockEnded;
   private GameScreen host;
   /**
    * Block b occupies code positions from blockOffsets[b] up to but not including blockOffsets[b +
    * 1], so the table needs one more entry than there are blocks.
    */
   private short[] blockOffsets;
   /**
    * Parallel by position with opcodes and operandBytes: a nonzero word starts an instruction and
    * gives its command, and zero marks a position that continues the current one; opcodes holds
    * the operand tag at each position and operandBytes its byte.
    */
   private int[] instructionWords;
   private int[] opcodes;
   private int[] operandBytes;
   private boolean running;

   /**
    * Must run before the first constructor call; calling it again replaces the shared arrays,
    * while instances built earlier keep pointing at the old ones in their banks.
    */
   public static void allocateStatics() {
      scratch = new int[1];
      resultBank = new int[26];
      operandValues = new int[8];
      operandKinds = new int[8];
      operandIndices = new int[8];
   }

   public ScriptVm(GameScreen host) {
      this.host = host;
      this.registers = new int[8];
      this.memoryBanks = new int[3][];
      this.memoryBanks[1] = resultBank;
      this.memoryBanks[2] = scratch;
      this.memoryBanks[0] = this.registers;
      this.callDepth = 0;
      this.callStack = new int[16];
   }

   /**
    * Stores the position-indexed code arrays; must be called before enterBlock, which reads
    * blockOffsets.
    */
   public final void setCode(int id, short[] blockOffsets, int[] instructionWords, int[] opcodes, int[] operandBytes) {
      this.blockOffsets = blockOffsets;
      this.instructionWords = instructionWords;
      this.opcodes = opcodes;
      this.operandBytes = operandBytes;
   }

   /**
    * Starts at the block's first position, clears the loop counter, cancels any opcode 5 redirect
    * and drops all pending returns; the wait count in registers[3] is left as it is.
    */
   public final void enterBlock(int block) {
      this.registers[0] = block;
      this.pc = this.blockOffsets[block];
      this.registers[1] = 0;
      this.registers[2] = -1;
      this.callDepth = 0;
   }

   public final void run() {
      int rawCommand;
      // A pending wait from opcode 40 consumes this call: a wait of 3 makes the next three calls
      // return at once and the fourth resume decoding.
      if(this.registers[3] > 0) {
         this.registers[3]--;
      } else {
         // The loop repeats only while the last executed command word was positive; a zero or
         // negative word still runs its instruction and then ends this call.
         for(this.running = true; this.running; this.running = rawCommand > 0) {
            // blockEnded is true once pc has reached the next block's start, and run returns at
            // once so the caller can see it.
            this.blockEnded = this.pc >= this.blockOffsets[this.registers[0] + 1];
            if(this.blockEnded) {
               return;
            }

            // The first position of an instruction carries both its command word and its first
            // operand, so every instruction has at least one operand.
            int cursor = this.pc;
            int command = this.instructionWords[cursor];
            operandCount = 0;

            // operand tags: 32 = unsigned byte, 48 = raw value, 64 = 16-bit, 80 = 32-bit, otherwise a memory bank reference
            do {
               // Operands are consumed until the next nonzero instruction word, so a multi-byte
               // operand needs zero words at every position it spans.
               switch(this.opcodes[cursor]) {
               case 32:
                  // For example, a stored -1 becomes 255.
                  operandValues[operandCount] = 0xff & this.operandBytes[cursor];
                  operandKinds[operandCount] = this.opcodes[cursor];
                  cursor++;
                  break;
               case 48:
                  // Used as stored, so negative values keep their sign.
                  operandValues[operandCount] = this.operandBytes[cursor];
                  operandKinds[operandCount] = this.opcodes[cursor];
                  cursor++;
                  break;
               case 64:
                  // Big-endian and sign-extended through the short cast: bytes 0xFF, 0xFE give
                  // 0xFFFE, which reads as -2.
                  operandValues[operandCount] = (short)(((0xff & this.operandBytes[cursor]) << 8) + (this.operandBytes[cursor + 1] & 0xff));
                  operandKinds[operandCount] = this.opcodes[cursor];
                  cursor += 2;
                  break;
               case 80:
                  // Big-endian 32-bit value: bytes 0x00, 0x01, 0x00, 0x00 give 65536.
                  operandValues[operandCount] = (0xff & this.operandBytes[cursor]) << 24 | (0xff & this.operandBytes[cursor + 1]) << 16 | (0xff & this.operandBytes[cursor + 2]) << 8 | this.operandBytes[cursor + 3] & 0xff;
                  operandKinds[operandCount] = this.opcodes[cursor];
                  cursor += 4;
                  break;
               default:
                  // The tag is the bank number and the masked byte the index within that bank, so
                  // only tags 0 to 2 and indices inside the chosen bank are valid; kind and index
                  // are kept so the opcode can write back.
                  operandValues[operandCount] = this.memoryBanks[this.opcodes[cursor]][this.operandBytes[cursor] & 0xff];
                  operandKinds[operandCount] = this.opcodes[cursor];
                  operandIndices[operandCount] = this.operandBytes[cursor] & 0xff;
                  ++cursor;
               }

               ++operandCount;
            } while(this.instructionWords[cursor] == 0);

            // pc moves past the operands before execution, so the jumps below overwrite it and
            // fall-through continues at the next instruction.
            this.pc = cursor;
            rawCommand = command;
            this.running = command > 0;
            // The low 7 bits select the opcode; for example, a word of -126 runs opcode 2 and ends
            // this call.
            command &= 127;

            switch(command) {
            case 0:
               break;
            case 1:
               // With a second operand, the line is printed only when that operand is positive.
               if(operandCount == 1) {
                  System.out.println("Array_" + operandKinds[0] + "[" + operandIndices[0] + "] = " + operandValues[0]);
               } else if(operandValues[1] > 0) {
                  System.out.println("Array_" + operandKinds[0] + "[" + operandIndices[0] + "] = " + operandValues[0]);
               }
               break;
            case 2:
               // Jumping to the next block's start makes the following loop check report the block
               // as ended.
               this.pc = this.blockOffsets[this.registers[0] + 1];
               break;
            case 3:
               // Saves the block in bits 0 to 7, the loop counter in bits 8 to 15 and the return
               // pc from bit 16, so each must fit its field: block 5, counter 2 and pc 40 pack to
               // 5 + 512 + 2621440 = 2621957.
               ++this.callDepth;
               this.callStack[this.callDepth] = this.registers[0] | this.pc << 16 | this.registers[1] << 8;
               this.registers[0] = operandValues[0];
               this.pc = this.blockOffsets[operandValues[0]];
               this.registers[1] = 0;
               break;
            case 4:
               // A return at depth 0 does nothing; otherwise control resumes at the saved pc plus
               // the operand, with block and loop counter restored.
               if(this.callDepth > 0) {
                  this.registers[0] = this.callStack[this.callDepth] & 255;
                  this.pc = this.callStack[this.callDepth] >> 16 & 0xffff;
                  this.pc += operandValues[0];
                  this.registers[1] = this.callStack[this.callDepth] >> 8 & 255;
                  --this.callDepth;
               }
               break;
            case 5:
               // A redirect stored in registers[2] wins over the operand; enterBlock then clears
               // it back to -1.
               if(this.registers[2] < 0) {
                  this.enterBlock(operandValues[0]);
               } else {
                  this.enterBlock(this.registers[2]);
               }
               break;
            case 6:
               this.registers[1] = operandValues[0];
               break;
            case 7:
               this.registers[1] = 0;
               break;
            case 8:
               // Counts down and, while the counter stays positive, jumps to the operand's offset
               // from the block start: with counter 3 it jumps back twice and falls through on the
               // third pass.
               --this.registers[1];
               if(this.registers[1] > 0) {
                  this.pc = this.blockOffsets[this.registers[0]] + operandValues[0];
               }
               break;
            case 9:
               // Opcodes 9 to 31 share one form: without the extra destination operand the result
               // goes to a fixed slot of resultBank, otherwise to the bank and index of that last
               // operand, which therefore must be a bank reference.
               if(operandCount == 1) {
                  resultBank[1] = Math.abs(operandValues[0]);
               } else {
                  this.memoryBanks[operandKinds[1]][operandIndices[1]] = Math.abs(operandValues[0]);
               }
               break;
            case 10:
               if(operandCount == 2) {
                  resultBank[2] = operandValues[0] + operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] + operandValues[1];
               }
               break;
            case 11:
               if(operandCount == 2) {
                  resultBank[3] = operandValues[0] - operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] - operandValues[1];
               }
               break;
            case 12:
               if(operandCount == 2) {
                  resultBank[4] = operandValues[0] * operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] * operandValues[1];
               }
               break;
            case 13:
               // Division and remainder by zero throw ArithmeticException out of run.
               if(operandCount == 2) {
                  resultBank[5] = operandValues[0] / operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] / operandValues[1];
               }
               break;
            case 14:
               if(operandCount == 2) {
                  resultBank[6] = operandValues[0] % operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] % operandValues[1];
               }
               break;
            case 15:
               if(operandCount == 2) {
                  // Comparisons store 1 for true and 0 for false.
                  resultBank[7] = operandValues[0] == operandValues[1]?1:0;
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] == operandValues[1]?1:0;
               }
               break;
            case 16:
               if(operandCount == 2) {
                  resultBank[8] = operandValues[0] < operandValues[1]?1:0;
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] < operandValues[1]?1:0;
               }
               break;
            case 17:
               if(operandCount == 2) {
                  resultBank[9] = operandValues[0] > operandValues[1]?1:0;
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] > operandValues[1]?1:0;
               }
               break;
            case 18:
               if(operandCount == 2) {
                  resultBank[10] = operandValues[0] <= operandValues[1]?1:0;
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] <= operandValues[1]?1:0;
               }
               break;
            case 19:
               if(operandCount == 2) {
                  resultBank[11] = operandValues[0] >= operandValues[1]?1:0;
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] >= operandValues[1]?1:0;
               }
               break;
            case 20:
               if(operandCount == 3) {
                  // True when operandValues[0] lies in the inclusive range from the second to the
                  // third operand; for example, 5 in 1 to 5 gives 1.
                  resultBank[12] = operandValues[1] <= operandValues[0] && operandValues[0] <= operandValues[2]?1:0;
               } else {
                  this.memoryBanks[operandKinds[3]][operandIndices[3]] = operandValues[1] <= operandValues[0] && operandValues[0] <= operandValues[2]?1:0;
               }
               break;
            case 21:
               // Unlike the others, min and max with three operands take the smallest or largest
               // of all three and still write to the fixed slot.
               if(operandCount == 2) {
                  resultBank[13] = Math.min(operandValues[0], operandValues[1]);
               } else {
                  resultBank[13] = Math.min(Math.min(operandValues[0], operandValues[1]), operandValues[2]);
               }
               break;
            case 22:
               if(operandCount == 2) {
                  resultBank[14] = Math.max(operandValues[0], operandValues[1]);
               } else {
                  resultBank[14] = Math.max(Math.max(operandValues[0], operandValues[1]), operandValues[2]);
               }
               break;
            case 23:
               if(operandCount == 2) {
                  resultBank[15] = operandValues[0] & operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] & operandValues[1];
               }
               break;
            case 24:
               if(operandCount == 2) {
                  resultBank[16] = operandValues[0] | operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] | operandValues[1];
               }
               break;
            case 25:
               if(operandCount == 2) {
                  resultBank[17] = operandValues[0] ^ operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] ^ operandValues[1];
               }
               break;
            case 26:
               if(operandCount == 2) {
                  resultBank[18] = operandValues[0] & ~operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] & ~operandValues[1];
               }
               break;
            case 27:
               if(operandCount == 1) {
                  resultBank[19] = ~operandValues[0];
               } else {
                  this.memoryBanks[operandKinds[1]][operandIndices[1]] = ~operandValues[0];
               }
               break;
            case 28:
               if(operandCount == 2) {
                  // Shift counts follow Java rules, so only the low 5 bits of the second operand
                  // are used.
                  resultBank[20] = operandValues[0] << operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] << operandValues[1];
               }
               break;
            case 29:
               if(operandCount == 2) {
                  resultBank[21] = operandValues[0] >> operandValues[1];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] >> operandValues[1];
               }
               break;
            case 30:
               if(operandCount == 2) {
                  // Extracts the 4-bit digit numbered by the second operand, counting from the
                  // least significant one: 0x1234 with digit 1 gives 3.
                  resultBank[22] = operandValues[0] >>> (operandValues[1] << 2) & 15;
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = operandValues[0] >>> (operandValues[1] << 2) & 15;
               }
               break;
            case 31:
               if(operandCount == 2) {
                  resultBank[23] = Device.random(operandValues[0], operandValues[1]);
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = Device.random(operandValues[0], operandValues[1]);
               }
               break;
            case 32:
               // Jump targets are offsets from the current block's start; 32 jumps when the value
               // is zero or negative, and 33 when it is positive.
               if(operandValues[0] <= 0) {
                  this.pc = this.blockOffsets[this.registers[0]] + operandValues[1];
               }
               break;
            case 33:
               if(operandValues[0] > 0) {
                  this.pc = this.blockOffsets[this.registers[0]] + operandValues[1];
               }
               break;
            case 34:
               // Picks the second operand when the first is positive, otherwise the third.
               resultBank[25] = operandValues[0] > 0?operandValues[1]:operandValues[2];
               break;
            case 35:
               if(operandCount == 2) {
                  // With two operands the value goes where the first operand was read from; with
                  // three, the first two values give the bank and index directly.
                  this.memoryBanks[operandKinds[0]][operandIndices[0]] = operandValues[1];
               } else {
                  this.memoryBanks[operandValues[0]][operandValues[1]] = operandValues[2];
               }
               break;
            case 36:
               if(operandCount == 2) {
                  // Reads the bank and index given by the two operand values, which makes indirect
                  // access possible.
                  resultBank[0] = this.memoryBanks[operandValues[0]][operandValues[1]];
               } else {
                  this.memoryBanks[operandKinds[2]][operandIndices[2]] = this.memoryBanks[operandValues[0]][operandValues[1]];
               }
               break;
            case 37:
               // Sets the bound that opcode 38 compares against.
               resultBank[24] = operandValues[0];
               break;
            case 38:
               if(operandCount == 2) {
                  // Two operands: jump when the value is below the bound.
                  if(operandValues[0] < resultBank[24]) {
                     this.pc = this.blockOffsets[this.registers[0]] + operandValues[1];
                  }
               } else if(!(operandValues[0] < resultBank[24] && operandValues[1] >= resultBank[24])) {
                  this.pc = this.blockOffsets[this.registers[0]] + operandValues[2];
               }
               break;
            case 39:
               this.pc = this.blockOffsets[this.registers[0]] + operandValues[0];
               break;
            case 40:
               // Takes effect from the next call; the rest of this call keeps running.
               this.registers[3] = operandValues[0];
               break;
            default:
               if(this.host.engine != null) {
                  // Other opcodes go to the game world with the shared operand buffer, which the next
                  // decoded instruction overwrites. With no world they are ignored.
                  this.host.engine.dispatch(command, operandValues);
               }
            }
         }
      }

   }
}
