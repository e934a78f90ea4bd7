/*
 * Wraps one T2OReader to expose an ID card reader through integer status codes, strings and
 * Bundles. A caller opens the reader with the stored Context. It can then query SAM status and ID,
 * look for a card and read its base message, and finally close the reader. Every method delegates
 * to the same reader field and falls back to -1, null or the UNRECOGNIZED_ERROR code when that
 * field is null. The nested enum pairs each numeric result code with a description.
 */
package cn.gov.galralix.cht.device.managerservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zenridex.tps550.api.idcard.T2OReader;

/**
 * This class reads ID card
 *
 */
public class IDCardReader {

    private static final String TAG = "IDCardReader";
    /**
     * Kept from the constructor and passed only to openReader.
     */
    private Context mContext;
    /**
     * Created with the object and never reassigned here, so all methods act on this one reader.
     */
    private T2OReader mT2OReader = new T2OReader();

    public IDCardReader(Context context) {
        mContext = context;
    }

    /**
     * Turns the boolean from openReader into 0 for success and -1 for failure.
     */
    public int openDevice() {
        if (mT2OReader != null) {
            if (mT2OReader.openReader(mContext)) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns 0 whenever the reader exists, whatever happens inside closeReader.
     */
    public int closeDevice() {
        if (mT2OReader != null) {
            mT2OReader.closeReader();
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Passes the reader's raw status through unchanged. The fallback is UNRECOGNIZED_ERROR's code
     * (36), so either result can go to findDescByCode.
     */
    public int getSAMStatus() {
        if (mT2OReader != null) {
            return mT2OReader.getIDSamStatusUSB();
        } else {
            return ErrorCode.UNRECOGNIZED_ERROR.getCode();
        }
    }

    public String getSAMID() {
        if (mT2OReader != null) {
            return mT2OReader.getIDSam();
        } else {
            return null;
        }
    }

    /**
     * Same pattern as getSAMStatus: the reader's own result code, or 36 when there is no reader.
     */
    public int findCard() {
        if (mT2OReader != null) {
            return mT2OReader.findIDCardUSB();
        } else {
            return ErrorCode.UNRECOGNIZED_ERROR.getCode();
        }
    }

    /**
     * Asks the reader for a USB read with the flag set to true and hands back its Bundle, or null
     * when there is no reader.
     */
    public Bundle readBaseMsg() {
        if (mT2OReader != null) {
            return mT2OReader.readIDCardUSB(true);
        } else {
            return null;
        }
    }

    public enum ErrorCode {
        SUCCESS(144, "操作成功"),
        NO_CONTENT(145, "居民身份证中无此项内容"),
        FIND_ID_CARD_SUCCESS(159, "寻找居民身份证成功"),
        PORT_OPEN_FAILED(1, "端口打开失败/端口尚未打开/端口号不合法"),
        RECEIVE_TIMEOUT(2, "PC接收超时，在规定的时间内未接收到规定长度的数据"),
        DATA_TRANSFER_ERROR(3, "数据传输错误"),
        SAM_A_NOT_AVAILABLE(5, "SAM_A串口不可用"),
        FILE_OPEN_FAILED(9, "打开文件失败"),
        CHECKSUM_ERROR(16, "接收业务终端数据的校验和错"),
        LENGTH_ERROR(17, "接收业务终端数据的长度错"),
        COMMAND_ERROR(33, "接收业务终端的命令错误，包括命令中的各种数值或逻辑搭配错误"),
        UNAUTHORIZED(35, "越权操作"),
        UNRECOGNIZED_ERROR(36, "无法识别的错误"),
        FIND_ID_CARD_FAILED(128, "寻找居民身份证失败"),
        SELECT_ID_CARD_FAILED(129, "选取居民身份证失败"),
        ID_CARD_AUTHENTICATION_FAILED(49, "居民身份证认证SAM_A失败"),
        SAM_A_AUTHENTICATION_FAILED(50, "SAM_A认证居民身份证失败"),
        INFO_VERIFICATION_FAILED(51, "信息验证失败"),
        FINGERPRINT_VERIFICATION_ERROR(55, "指纹信息验证错误"),
        LENGTH_ERROR_2(63, "信息长度错误"),
        UNRECOGNIZED_ID_CARD_TYPE(64, "无法识别的居民身份证类型"),
        READ_ID_CARD_FAILED(65, "读居民身份证操作失败"),
        GET_RANDOM_NUMBER_FAILED(71, "取随机数失败"),
        SAM_A_SELF_CHECK_FAILED(96, "SAM_A自检失败，不能接收命令"),
        SAM_A_UNAUTHORIZED(102, "SAM_A没经过授权，无法使用");

        private final int code;
        private final String description;

        private ErrorCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }


        /**
         * Finds error description according to error code
         *
         * @param code Error code
         * @return Error description
         */
        public static String findDescByCode(int code) {
            // Scans values() in order and returns the first match, so 144 yields SUCCESS's text.
            // An unknown code such as 0 is logged, and the method returns UNRECOGNIZED_ERROR's
            // text rather than null.
            for (ErrorCode result : ErrorCode.values()) {
                if (result.getCode() == code) {
                    return result.getDescription();
                }
            }
            Log.d("T2OReader", "not find code = " + code);
            return UNRECOGNIZED_ERROR.getDescription();

        }


        @Override
        public String toString() {
            // Formats as code, a colon and a space, then the description, for example "36: "
            // followed by UNRECOGNIZED_ERROR's text.
            return code + ": " + description;
        }
    }
}
