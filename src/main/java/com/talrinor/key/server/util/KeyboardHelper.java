/*
 * Splits secure-keyboard input strings into a certificate alias, the payload after a
 * four-character index, and, in the general variant, a source tag. Both parsers cut the input at
 * the first underscore and require more than four characters. They take the alias from the first
 * two index characters, and an index starting with '0' leaves the alias null. Before any of that,
 * the general parser checks for '#' and returns the three '#'-separated parts tagged "hardware".
 * Every rejection is logged and thrown as KeyException code AKS_99_00067.
 */
package com.talrinor.key.server.util;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyboardHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyboardHelper.class);

    /**
     * @param data [cert_index][payload]，可带"_"后缀
     * @return 0：证书别名；1：index之后的数据
     * @throws KeyException
     */
    public static String[] parseForKeyboard(String data) throws KeyException {
        Preconditions.validate(data);
        String[] result = new String[2];
        if (data.contains("_")) {
            // Only the text before the first underscore survives, so "1101abc_x" becomes
            // "1101abc".
            data = data.split("_")[0];
        }

        // Five or more characters are needed so the payload after the index is non-empty; "1101"
        // alone is rejected.
        if (data.length() <= 4) {
            LOGGER.warn("解析安全键盘数据失败. data : {}", data);
            throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + "data.length() <= 4");
        }

        // Only the first two index characters pick the alias here; the third is never read.
        String index = data.substring(0, 4);
        // 判断证书类型
        if (index.charAt(0) == '1') {
            if (index.charAt(1) == '1') {
                // Index "11.." maps to APB_13_001 and "10.." to APB_12_001; any other second
                // character after '1' is rejected.
                result[0] = "APB_13_001";
            } else if (index.charAt(1) == '0') {
                result[0] = "APB_12_001";
            } else {
                LOGGER.warn("解析安全键盘数据失败. index : {}", index);
                throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + " index：" + index);
            }
        } else if (index.charAt(0) == '0') {
            // 以'0'开头时不设置证书别名
        } else {
            LOGGER.warn("解析安全键盘数据失败. index : {}", index);
            throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + " index：" + index);
        }

        // index之后的数据
        result[1] = data.substring(4);
        // result[0] stays null for an index starting with '0', so callers must handle a missing
        // alias.
        return result;
    }

    /**
     * 解析通用安全键盘数据，含"#"时按硬件键盘的三段格式解析
     * @param data
     * @return
     * @throws KeyException
     */
    public static String[] parseForGeneralKeyboard(String data) throws KeyException {
        Preconditions.validate(data);
        // The '#' form is checked first, so it skips the underscore cut, the length check and the
        // index checks entirely.
        if(data.contains("#")){
            String[] result = new String[4];
            String[] dataArray = data.split("#");
            // String.split drops trailing empty strings, so "a#b#" yields two parts and is
            // rejected.
            if(dataArray.length == 3){
                result[0] = dataArray[0];
                result[1] = dataArray[1];
                result[2] = dataArray[2];
                result[3] = "hardware";
                return result;
            }else{
                LOGGER.warn("解析General-hardware安全键盘数据失败. data : {}", data);
                throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + "dataArray.length != 3");
            }
        }
        String[] result = new String[3];
        if (data.contains("_")) {
            data = data.split("_")[0];
        }
        if (data.length() <= 4) {
            LOGGER.warn("解析General安全键盘数据失败. data : {}", data);
            throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + "data.length() <= 4");
        }

        String index = data.substring(0, 4);
        // 判断证书类型
        if (index.charAt(0) == '1') {
            if (index.charAt(1) == '1') {
                result[0] = "APB_13_001";
            } else if (index.charAt(1) == '0') {
                result[0] = "APB_12_001";
            } else {
                LOGGER.warn("解析General安全键盘数据失败. index : {}", index);
                throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + " index：" + index);
            }
        } else if (index.charAt(0) == '0') {
            // 以'0'开头时不设置证书别名
        } else {
            LOGGER.warn("解析General安全键盘数据失败. index : {}", index);
            throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + " index：" + index);
        }

        // index之后的数据
        result[1] = data.substring(4);
        // The fourth index character picks the source: '0' gives APP and '2' gives JS. Any other
        // value is accepted only when the index starts with '0', leaving result[2] null. Example:
        // "1102xyz" gives ["APB_13_001", "xyz", "JS"].
        if (index.charAt(3) == '0') result[2] = "APP";
        else if (index.charAt(3) == '2') result[2] = "JS";
        else if (index.charAt(0) == '0') {
            // 以'0'开头时不设置来源
        } else {
            LOGGER.warn("解析General安全键盘数据失败. index : {}", index);
            throw new KeyException(AksExceptionEnum.AKS_99_00067.getCode(), AksExceptionEnum.AKS_99_00067.getDesc() + " index：" + index);
        }
        return result;
    }

}
