/*
 * Drives a contact IC card slot or a PSAM slot through a CardReader2 subclass, choosing per device
 * model between an ICCardReader path and the inherited reader path. The two-argument constructor
 * maps the requested slot to a hardware slot and runs model-specific setup: a PSAM reset and
 * power-on probe on "TPS537", slot remapping plus a switch on "T20", and a slot switch on
 * "TPS580K". transmit and getProtocol check device type and internal model on every call. Listed
 * models go to ICCardReader with mSlot, or report T0. Other models use reader_type to pick
 * send_apdu with the stored ATR or the inherited reader object. The memory-card and mode methods
 * forward to ICCardReader and report failure as -1.
 */
package com.zenridex.tps550.api.reader;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.psamcard.PsamCard;
import com.zenridex.tps550.api.util.PowerUtil;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.Arrays;

/**
 * Every constructor sets cardType to 1; they differ in which readers they create and whether
 * model-specific setup runs.
 */
public class SmartCardReader2 extends CardReader2 {
    private static final String TAG = "SmartCardReader2";
    /* 卡槽选择 */
    public static final int SLOT_ICC = (0);
    /**
     * PSAM slots 1 to 4; the two-argument constructor also accepts 5 to 8 on "T20", which it folds
     * onto slots 2 and 1.
     */
    public static final int SLOT_PSAM1 = (1);
    public static final int SLOT_PSAM2 = (2);
    public static final int SLOT_PSAM3 = (3);
    public static final int SLOT_PSAM4 = (4);
    /* 通信协议 */
    public static final int PROTOCOL_T0 = 0;
    public static final int PROTOCOL_T1 = 1;
    /**
     * Returned by getProtocol when no ATR is stored, when the ATR names a protocol other than 0 or
     * 1, or when the reader fails or reports an unknown code.
     */
    public static final int PROTOCOL_NA = 2;

    /**
     * Only cardType and mSlot are set here; no context, ICCardReader or PsamCard is assigned.
     */
    public SmartCardReader2() {
        cardType = 1;
        mSlot = SLOT_ICC;
    }

    /**
     * @param context
     * @param slot    slot = SLOT_ICC      : 表示IC卡
     *                slot = SLOT_PSAM[1-4]: 表示PSAM[1-4]
     */
    public SmartCardReader2(Context context, int slot) {
        // The model string is read once and reused by all four model checks in this constructor.
        String model = SystemUtil.getInternalModel();
        if ("TPS537".equals(model)) {
            // On "TPS537" the reset uses the caller's slot and runs before any reader object is
            // created.
            PowerUtil.TPS537psamReset(slot);
            Log.d("tagg", "TPS537psamReset >> slot[" + slot + "]");
        }


        /** T20的psam5和psam6按psam2的卡槽操作，
         * psam7、8按psam1的卡槽操作；
         * psam4以下的，直接按cardreader的slot操作；
         * psamSlotOver4保存原始卡槽，用于T20psamSwitch
         * */
        psamSlotOver4 = slot;
        // Slots above 8 on "T20" pass through unchanged; for example slot 6 becomes mSlot 2 while
        // psamSlotOver4 keeps 6, and transmit and getProtocol test psamSlotOver4 > 4 to send such
        // slots through ICCardReader.
        if ("T20".equals(model) && slot > 4) {
            if (slot == 5 || slot == 6) {
                slot = SLOT_PSAM2;
            } else if (slot == 7 || slot == 8) {
                slot = SLOT_PSAM1;
            }

            Log.d("tagg", "T20 psamSlotOver4[" + psamSlotOver4 + "] mSlot[" + slot + "]");
        }

        this.context = context;
        cardType = 1;
        mSlot = slot;
        mICCardReader = new ICCardReader(context);
        mPsamCard = new PsamCard(context);
        if ("TPS537".equals(model)) {
            // The probe runs on this instance after both readers exist, and uses the same slot the
            // caller gave, since remapping only happens on "T20".
            tps537CheckPsam(slot);
        }

        if ("T20".equals(model)) {
            // Receives the unmapped slot, so it can tell 5 from 6 and 7 from 8 while mSlot holds
            // only 1 or 2; it runs for every slot on "T20", including 0 to 4.
            T20psamSwitch(psamSlotOver4);
        }

        if ("TPS580K".equals(model)) {
            // PSAM1 switches with 0 and PSAM2 with 1; SLOT_ICC and the other PSAM slots do no
            // switch.
            if (slot == SLOT_PSAM1) {
                TPS580KpsamSwitch(0);
            } else if (slot == SLOT_PSAM2) {
                TPS580KpsamSwitch(1);
            }
        }
    }
    /**
     * Opens, powers the card on and then always closes, so the constructor returns with the reader
     * closed. If power-on fails, escape4057 runs before the close; if open fails, only close runs.
     * The result is only logged, never returned.
     */
    private void tps537CheckPsam(int slot) {
        boolean ret = this.open();
        if (ret) {
            Log.d("tagg", "tps537CheckPsam > open success slot[" + slot + "]");
            ret = this.iccPowerOn();
            if (ret) {
                Log.d("tagg", "tps537CheckPsam > iccPowerOn success slot[" + slot + "]");
            } else {
                this.escape4057();
                Log.d("tagg", "tps537CheckPsam > iccPowerOn fail, escape4057 slot[" + slot + "]");
            }
        } else {
            Log.d("tagg", "tps537CheckPsam > open fail slot[" + slot + "]");
        }
        this.close();
    }

    /**
     * @param context
     * @param slot    slot = SLOT_ICC      : 表示IC卡
     *                slot = SLOT_PSAM[1-4]: 表示PSAM[1-4]
     * @param calSlot
     */
    public SmartCardReader2(Context context, int slot, int calSlot) {
        this.context = context;
        cardType = 1;
        mSlot = slot;
        this.calSlot = calSlot;
        mICCardReader = new ICCardReader(context);
    }

    /**
     * Selects the IC card slot and creates both readers, with no model-specific reset, probe or
     * switch.
     */
    public SmartCardReader2(Context context) {
        this.context = context;
        cardType = 1;
        mSlot = SLOT_ICC;
        mICCardReader = new ICCardReader(context);
        mPsamCard = new PsamCard(context);
    }

    /**
     * MEMORY CARD
     */
    @Override
    public int AT24CXX_read(int slot, int address, int length, byte[] outBuf, int[] outLen) {
        int status = -1;
        // Memory cards are handled only on TPS900 (except T20B) and on TPS388 outside PSAM2. On
        // any other device this returns -1 without touching the card. A ZenridexException also gives
        // -1. The TPS388 check uses mSlot, while the read itself uses the slot argument.
        if (((SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal()) && !"T20B".equals(SystemUtil.getInternalModel()))
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2)) {
            try {
                status = mICCardReader.AT24CXX_read(slot, address, length, outBuf, outLen);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader AT24CXX_read() >> Exception");
            }
        }
        return status;
    }

    /**
     * MEMORY CARD
     */
    @Override
    public int AT24CXX_write(int slot, int address, byte[] inBuf, int inLen) {
        int status = -1;
        // Same device gate as AT24CXX_read; -1 is returned when the gate fails or
        // ZenridexException is thrown.
        if (((SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal()) && !"T20B".equals(SystemUtil.getInternalModel()))
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2)) {
            try {
                status = mICCardReader.AT24CXX_write(slot, address, inBuf, inLen);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader AT24CXX_write() >> Exception");
            }
        }
        return status;
    }

    /**
     * CPU CARD
     */
    public byte[] transmit(byte[] apdu) throws NullPointerException {
        int status = -1;
        // A null APDU throws before any device check, on every path.
        if (apdu == null) {
            throw new NullPointerException();
        }
        int deviceType = SystemUtil.getDeviceType();
        // On these devices the APDU goes to ICCardReader on mSlot, and a ZenridexException becomes
        // a null result instead of propagating.
        if (((deviceType == StringUtil.DeviceModelEnum.TPS900.ordinal()) && !"T20B".equals(SystemUtil.getInternalModel()))
                || (deviceType == StringUtil.DeviceModelEnum.TPS390P.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS390L.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS900MB.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS320.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS450CIC.ordinal())
                || ("T20".equals(SystemUtil.getInternalModel()) && psamSlotOver4 > 4)
                || ("TPS580P".equals(SystemUtil.getInternalModel()))
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2)) {
            try {
                return mICCardReader.transmit(mSlot, apdu, apdu.length);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader transmit(byte[] apdu) >> Exception");
                return null;
            }
        } else {
            int len;
            // Both fallback paths fill this 512-byte buffer and return only the leading bytes they
            // report as received.
            byte[] pRecvRes = new byte[512];
            // reader_type 0, 1 and 2 use send_apdu, which returns a length; for example len 10
            // returns the first 10 bytes, and zero or negative gives null.
            if ((reader_type == 2) || (reader_type == 1) || (reader_type == 0)) {
                len = send_apdu(apdu, pRecvRes);
                if (len > 0) {
                    return Arrays.copyOf(pRecvRes, len);
                }
                return null;
            } else {
                int[] pRevAPDULen = new int[1];
                Log.d(TAG, "SmartCardReader > transmit[" + StringUtil.toHexString(apdu) + "]");
                // Any other reader_type uses reader.transmit, which returns a status and writes
                // the response length into pRevAPDULen[0]; only status 0 counts as success.
                status = reader.transmit(apdu, apdu.length, pRecvRes, pRevAPDULen);
                if (status == 0) {
                    byte[] returnData = Arrays.copyOf(pRecvRes, pRevAPDULen[0]);
                    Log.d(TAG, "SmartCardReader > transmit returnData[" + StringUtil.toHexString(returnData) + "]");
                    return returnData;
                }
                Log.e(TAG, "send APDU failed: " + status);
                return null;
            }
        }
    }

    /**
     * ic360 is never read; the overload exists for its different gate, which admits TPS360IC
     * instead of TPS450CIC, omits the "T20" and "TPS580P" cases, and logs no hex dumps.
     */
    public byte[] transmit(byte[] apdu, int ic360) throws NullPointerException {
        int status = -1;
        if (apdu == null) {
            throw new NullPointerException();
        }
        int deviceType = SystemUtil.getDeviceType();
        if (((deviceType == StringUtil.DeviceModelEnum.TPS900.ordinal()) && !"T20B".equals(SystemUtil.getInternalModel()))
                || (deviceType == StringUtil.DeviceModelEnum.TPS390P.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS390L.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS900MB.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS320.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS360IC.ordinal())
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2)) {
            try {
                return mICCardReader.transmit(mSlot, apdu, apdu.length);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader transmit(byte[] apdu,int ic360) >> Exception");
                return null;
            }
        } else {
            int len;
            byte[] pRecvRes = new byte[512];
            if ((reader_type == 2) || (reader_type == 1) || (reader_type == 0)) {
                len = send_apdu(apdu, pRecvRes);
                if (len > 0) {
                    return Arrays.copyOf(pRecvRes, len);
                }
                return null;
            } else {
                int[] pRevAPDULen = new int[1];
                status = reader.transmit(apdu, apdu.length, pRecvRes, pRevAPDULen);
                if (status == 0) {
                    return Arrays.copyOf(pRecvRes, pRevAPDULen[0]);
                }
                Log.e(TAG, "send APDU failed: " + status);
                return null;
            }
        }
    }

    /**
     * Uses the same gate as transmit(byte[]), and on those devices reports T0 without asking the
     * card.
     */
    public int getProtocol() {
        int status = -1;
        int temp_int, i, count;
        byte[] protocol;
        int deviceType = SystemUtil.getDeviceType();
        if (((deviceType == StringUtil.DeviceModelEnum.TPS900.ordinal()) && !"T20B".equals(SystemUtil.getInternalModel()))
                || (deviceType == StringUtil.DeviceModelEnum.TPS390P.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS390L.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS900MB.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS320.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS450CIC.ordinal())
                || ("T20".equals(SystemUtil.getInternalModel()) && psamSlotOver4 > 4)
                || ("TPS580P".equals(SystemUtil.getInternalModel()))
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2)) {
            return PROTOCOL_T0;
        } else {
            if ((reader_type == 2) || (reader_type == 1) || (reader_type == 0)) {
                if (mATR != null) {
                    // In ISO 7816-3 terms mATR[1] is the format byte: bit 7 says TD1 is present,
                    // and bits 4 to 6 flag TA1, TB1 and TC1, which come before it. For example
                    // 0xD5 sets bits 4 and 6, so count is 2 and TD1 is mATR[4]; if that is 0x81
                    // its low nibble 1 gives T1. Without bit 7 the card defaults to T0.
                    if (((mATR[1] >> 7) & 0x01) == 1) {
                        for (i = 4, count = 0; i < 7; i++) {
                            if (((mATR[1] >> i) & 0x01) != 0) {
                                count++;
                            }
                        }
                        temp_int = mATR[2 + count] & 0xf;
                        if (temp_int == 0) {
                            return PROTOCOL_T0;
                        } else if (temp_int == 1) {
                            return PROTOCOL_T1;
                        }
                    } else {
                        return PROTOCOL_T0;
                    }
                }
                return PROTOCOL_NA;
            } else {
                protocol = new byte[1];
                // The reader reports 1 for T0 and 2 for T1; any other code, or a nonzero status,
                // gives PROTOCOL_NA.
                status = reader.getProtocol(protocol);
                if (status == 0) {
                    if (protocol[0] == 1) {
                        return PROTOCOL_T0;
                    } else if (protocol[0] == 2) {
                        return PROTOCOL_T1;
                    }
                } else {
                    Log.e(TAG, "get protocol failed: " + status);
                }
                return PROTOCOL_NA;
            }
        }
    }

    /**
     * ic360 is never read; the gate matches transmit(byte[], int), and the ATR and reader handling
     * matches getProtocol().
     */
    public int getProtocol(int ic360) {
        int status = -1;
        int temp_int, i, count;
        byte[] protocol;
        int deviceType = SystemUtil.getDeviceType();
        if (((deviceType == StringUtil.DeviceModelEnum.TPS900.ordinal()) && !"T20B".equals(SystemUtil.getInternalModel()))
                || (deviceType == StringUtil.DeviceModelEnum.TPS390P.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS390L.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS900MB.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS320.ordinal())
                || (deviceType == StringUtil.DeviceModelEnum.TPS360IC.ordinal())
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2)) {
            return PROTOCOL_T0;
        } else {
            if ((reader_type == 2) || (reader_type == 1) || (reader_type == 0)) {
                if (mATR != null) {
                    if (((mATR[1] >> 7) & 0x01) == 1) {
                        for (i = 4, count = 0; i < 7; i++) {
                            if (((mATR[1] >> i) & 0x01) != 0) {
                                count++;
                            }
                        }
                        temp_int = mATR[2 + count] & 0xf;
                        if (temp_int == 0) {
                            return PROTOCOL_T0;
                        } else if (temp_int == 1) {
                            return PROTOCOL_T1;
                        }
                    } else {
                        return PROTOCOL_T0;
                    }
                }
                return PROTOCOL_NA;
            } else {
                protocol = new byte[1];
                status = reader.getProtocol(protocol);
                if (status == 0) {
                    if (protocol[0] == 1) {
                        return PROTOCOL_T0;
                    } else if (protocol[0] == 2) {
                        return PROTOCOL_T1;
                    }
                } else {
                    Log.e(TAG, "get protocol failed: " + status);
                }
                return PROTOCOL_NA;
            }
        }
    }

    public int set_mode(int slot, int mode) {
        int status = -1;
        // Returns -1 if no ICCardReader was created, as with the no-argument constructor, or if
        // the call throws ZenridexException.
        if (mICCardReader != null) {
            try {
                status = mICCardReader.set_mode(slot, mode);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader set_mode(int slot,int mode) >> Exception");
            }
        }
        return status;
    }

    /**
     * Returns -1 when no ICCardReader was created; unlike set_mode, set_pps is called without a
     * catch block.
     */
    public int set_pps(int slot, int pps) {
        int status = -1;
        if (mICCardReader != null) {
            status = mICCardReader.set_pps(slot, pps);
        }
        return status;
    }
}
