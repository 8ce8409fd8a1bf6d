#!/usr/bin/env python3
"""Writes src/main/resources/script: the story-script byte-code that GameScreen loads with
new SpriteLoader(this, new ResourceBin("script")) + load(0). Run from anywhere (python3, stdlib).

Container: ResourceBin, bias 0, count 2 (offsets 0 and the length), entry 0 = VM code:
  u16 n (blocks), (n+1) x s16 start[] (start[n] = T), (T+1) x s8 word[] (word[T] != 0),
  T x s8 kind[], T x s8 val[]  (SpriteLoader.load; ScriptVm.run).
An instruction starts where word != 0: word = opcode, or 0x80|opcode to yield (end this frame's
run call). Its operands follow at positions whose word is 0; kind 32 = unsigned byte, 48 = signed
byte, 64 = s16 (2 positions), 80 = s32 (4 positions). Opcode 2 ends the block.

Opcodes 41 and up go to GameWorld.dispatch(command, v):
  41 showDialog(id)            txt_context entry id-1, holds until fire/5 on the last page
  42 showTip(id)               TextTables.tipStrings[id-1], queued
  43 openMenu(first,count,_)   story pages of the loaded text, holds until the menu closes
  44 loadMenuText(id)          txt_story entry id-1 (pages split by \\n, first 5 chars dropped)
  45 showMessage(id,dur)       txt_tip entry id-1 in the message box, holds until it is closed
  46 setBanner(img,bottom,_)   47 showBanner()
  48 walkPlayerTo(x,y)         holds until the hero is within 10 px of x
  49 panCamera(x,y,step)       holds until the view centre reaches x,y (-1 keeps an axis)
  50 moveActorTo(i,x,y)        51 runActorTo(i,x,speed)   52 followActor(i,leader,off,pace)  (hold)
  53 setActorVisible(i,b)      54 setActorDirection(i,d)  55 setActorGroup(i,g)  56 wakeActor(i)
  57 spawnPickup(type,x,y)     58 setScrollRange(start,len)  59 focusPlayer(b)  60 lockCamera()
  61 setTutorialMode(b)        62 setWaitMode(m)  63 autoSave()  64 nextScene()
  65 gotoScene(level,scene)    66 requestRetry()  67 handleEvent(event,option)
  68 startTransition(1 or 3) (holds)  69 setPlayerState(s)  70 setPlayerX(x)  71 setPlayerY(y)
  72 setSceneIndex(i)          73 setTimeOffset(t)
Commands that hold are written with the yield bit, so the VM stops until GameWorld calls
GameScreen.nextCommand().

Blocks: a map trigger marker (kind 1, param -1000-b) or GameWorld.handleEvent runs block b.
"""
import os, struct

from gendata import binfile

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'script')

END = 2
SHOW_DIALOG, OPEN_MENU, LOAD_MENU_TEXT, SHOW_MESSAGE = 41, 43, 44, 45
WALK_PLAYER_TO, PAN_CAMERA, MOVE_ACTOR_TO = 48, 49, 50
FOCUS_PLAYER, LOCK_CAMERA = 59, 60
HOLDS = {SHOW_DIALOG, OPEN_MENU, SHOW_MESSAGE, WALK_PLAYER_TO, PAN_CAMERA, MOVE_ACTOR_TO, 51, 52, 68}

# Stage positions used by block 4 (tools/genmap.py stage: hero start x 32, floor surface y 216,
# save sign box x 36..60, trigger box x 124..148, the slope up starts at x 160; actors[14] = the
# kind-23 boss at x 1176, feet y 216, not built in tutorial mode).
WALK_X, WALK_Y = 176, 216      # the hero walks on past the trigger box (a trigger fires on every touch)
ACTOR, ACTOR_X, ACTOR_Y = 14, 1100, 216   # actors[14] walks here; no actor = no-op
PAN_X, PAN_STEP = 1100, 8      # the view pans over to the actor, stays while it walks, pans back
BLOCKS = [
    # 0: nothing
    [(END, [0])],
    # 1: level 3 event 16 (its boss meets the hero)
    [(SHOW_DIALOG, [1]),
     (LOAD_MENU_TEXT, [1]),
     (OPEN_MENU, [1, 3, 0]),
     (SHOW_MESSAGE, [1, -1]),
     (END, [0])],
    # 2: level 6 event 18, option 2
    [(SHOW_DIALOG, [2]), (END, [0])],
    # 3: level 6 event 18, option 4
    [(SHOW_DIALOG, [3]), (END, [0])],
    # 4: the stage's story trigger (marker -1004)
    [(SHOW_DIALOG, [1]),
     (LOAD_MENU_TEXT, [1]),
     (OPEN_MENU, [1, 3, 0]),
     (SHOW_MESSAGE, [1, -1]),
     (WALK_PLAYER_TO, [WALK_X, WALK_Y]),
     (PAN_CAMERA, [PAN_X, -1, PAN_STEP]),
     (LOCK_CAMERA, [0]),
     (MOVE_ACTOR_TO, [ACTOR, ACTOR_X, ACTOR_Y]),
     (PAN_CAMERA, [WALK_X, -1, PAN_STEP]),
     (FOCUS_PLAYER, [0]),
     (END, [0])],
]


def operand(v):
    """(kind, bytes) of one operand value."""
    if 0 <= v <= 255:
        return 32, [v]
    if -128 <= v < 0:
        return 48, [v & 255]
    if -32768 <= v <= 32767:
        return 64, list(struct.pack('>h', v))
    return 80, list(struct.pack('>i', v))


def assemble(blocks):
    start, word, kind, val = [], [], [], []
    for block in blocks:
        start.append(len(word))
        for op, args in block:
            assert 1 <= len(args) <= 8, op
            first = True
            for a in args:
                k, bs = operand(a)
                for b in bs:
                    word.append((op | (0x80 if op in HOLDS else 0)) if first else 0)
                    kind.append(k)
                    val.append(b)
                    first = False
    start.append(len(word))
    word.append(1)  # non-zero after the last operand: stops the operand loop at the end of the code
    s8 = lambda xs: bytes(x & 255 for x in xs)
    return (struct.pack('>H', len(blocks)) + b''.join(struct.pack('>h', s) for s in start)
            + s8(word) + s8(kind) + s8(val))



if __name__ == '__main__':
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    open(OUT, 'wb').write(binfile([assemble(BLOCKS)]))
