/*
 * Decides which rollout stage this device is in and keeps the result in static state that the
 * query methods read afterwards. setup resets the stage to DEFAULT and loads any stage saved in a
 * file. Given a parseable UUID, it then picks a stage from the configuration's forced and enabled
 * flags, the saved stage and a hash of the UUID. When Apptimize.D is false, a saved stage wins
 * over everything else. Until setup runs, the stage is UNSET and every boolean query returns
 * false.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutState {
    private static final String TAG;
    /**
     * The current stage, read by every query; the static initializer starts it at UNSET and setup
     * overwrites it.
     */
    private static RolloutStage state;
    /**
     * The stage taken from the saved file, or UNSET when the read gives null, the text is not a
     * number, or no stage carries that number.
     */
    private static RolloutStage savedState;
    private static final String[] STRINGS;

    public static void setup(Context context, String string, RolloutConfig configuration) {
        boolean flag = Apptimize.D;
        // Reset first, so an unparseable UUID below leaves DEFAULT rather than an earlier stage.
        state = RolloutStage.DEFAULT;
        RolloutState.loadSavedState(context);
        UUID uUID;
        // A bad id returns early with the stage at DEFAULT and no log line, although the saved
        // stage has already been loaded.
        try {
            uUID = UUID.fromString(string);
        } catch (Exception exception) {
            return;
        }
        // Branch order sets precedence: with Apptimize.D false each assignment leaves the block,
        // and with it true later branches also run and may overwrite state.
        decide: {
            // A forced configuration skips hashing: it takes the saved stage if there is one, else
            // PARTIAL when enabled, else DEFAULT.
            if (configuration.isForced()) {
                if (savedState != RolloutStage.UNSET) {
                    state = savedState;
                    if (!flag) break decide;
                }
                if (configuration.isEnabled()) {
                    state = RolloutStage.PARTIAL;
                    if (!flag) break decide;
                }
                state = RolloutStage.DEFAULT;
                if (!flag) break decide;
            }
            if (savedState != RolloutStage.UNSET) {
                state = savedState;
                if (!flag) break decide;
            }
            if (configuration.isEnabled()) {
                // Example: with enabled set and no saved stage, a device inside the PARTIAL share
                // becomes PARTIAL, and moves up to FULL if it is also inside the FULL share; a
                // device outside PARTIAL is EXCLUDED.
                state = RolloutState.isInRollout(uUID, RolloutStage.PARTIAL) ? RolloutStage.PARTIAL : RolloutStage.EXCLUDED;
                if (state != RolloutStage.PARTIAL) break decide;
                if (!RolloutState.isInRollout(uUID, RolloutStage.FULL)) break decide;
                state = RolloutStage.FULL;
                if (!flag) break decide;
            }
            // When the configuration is not enabled, ALTERNATE is checked before FULL, and a
            // device in neither share keeps DEFAULT.
            if (RolloutState.isInRollout(uUID, RolloutStage.ALTERNATE)) {
                state = RolloutStage.ALTERNATE;
                if (!flag) break decide;
            }
            if (RolloutState.isInRollout(uUID, RolloutStage.FULL)) {
                state = RolloutStage.FULL;
            }
        }
        Logger.debug(TAG, STRINGS[4] + state.getValue());
    }

    public static int getStateValue() {
        return state.getValue();
    }

    public static boolean isActiveState() {
        if (state != RolloutStage.PARTIAL) {
            if (state != RolloutStage.FULL) return false;
        }
        return true;
    }

    // Hooks are off when the rollout left this device out.
    public static boolean isDisabled() {
        return state == RolloutStage.EXCLUDED;
    }

    public static boolean isAlternateState() {
        if (state != RolloutStage.ALTERNATE) return false;
        return true;
    }

    public static boolean isFullState() {
        if (state != RolloutStage.FULL) return false;
        return true;
    }

    /**
     * Example: low bits of 0x8000000 give 134217728 / 268435455 ≈ 0.5, so the device is inside any
     * stage whose fraction is above 0.5. A given UUID always lands on the same point, so a device
     * inside a smaller fraction is also inside every larger one.
     */
    private static boolean isInRollout(UUID uuid, RolloutStage stage) {
        // A saved stage equal to the one being tested counts as a hit without any hashing.
        if (savedState == stage) {
            return true;
        }
        // Maps the low 28 bits of the UUID onto [0, 1] and compares with the stage's share.
        return (uuid.getLeastSignificantBits() & 0xFFFFFFFL) / 2.68435455E8 < stage.getFraction();
    }

    /**
     * Reads a number from a file and keeps the stage whose value equals it; a null read, text that
     * does not parse as a long, or a number that no stage carries all leave UNSET.
     */
    private static void loadSavedState(Context context) {
        boolean flag = Apptimize.D;
        savedState = RolloutStage.UNSET;
        // Starting from UNSET's own value lets the lookup below map the null-read and bad-text
        // cases back to UNSET.
        long l = savedState.getValue();
        String saved = ObjectUtil.readString(new File(STRINGS[3], STRINGS[2]));
        if (saved != null) {
            try {
                l = Long.parseLong(saved);
            }
            catch (Exception exception) {
                Logger.warn(TAG, STRINGS[0] + saved, exception);
            }
        }
        // Scans the stages in declaration order for one whose value equals l.
        RolloutStage[] stages = RolloutStage.values();
        int i = 0;
        while (i < stages.length) {
            RolloutStage stage = stages[i];
            if (stage.getValue() == l) {
                savedState = stage;
                if (!flag) break;
            }
            i++;
            if (flag) break;
        }
        if (saved == null) return;
        Logger.debug(TAG, STRINGS[1] + savedState.getValue());
    }

    // Decodes the string table.
    static {
        // Fills five slots in order 0 to 4: each finished string goes to index, then step moves
        // from -1 up through 3, and step 3 ends the loop.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            boolean ready;
            if (length == 1) {
                ready = false;
            } else {
                ready = true;
            }
            // Every character gets one XOR, with the key chosen by pos % 5, before the length
            // check lets the string be stored.
            while (true) {
                if (!ready) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 35;
                                break;
                            case 1:
                                key = 54;
                                break;
                            case 2:
                                key = 116;
                                break;
                            case 3:
                                key = 54;
                                break;
                            default:
                                key = 123;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = true;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                ready = false;
            }
        }
        STRINGS = decoded;
        // These run after the table is filled, so queries see a defined UNSET stage before setup.
        TAG = RolloutState.class.getSimpleName();
        state = RolloutStage.UNSET;
        savedState = RolloutStage.UNSET;
    }
}
