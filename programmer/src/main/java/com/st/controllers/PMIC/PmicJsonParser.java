/*
 * Loads a register description from a JSON file with Jackson into one static register list, then
 * answers lookups on it by register name and field name: bit offset, bit width, access kind and
 * the map of allowed values. parseJson must succeed before any lookup or printRegisters is used,
 * because they all read the shared static field. A failed parse leaves that field unchanged. Once
 * a field's offset and width are known, the static extractBits and updateBits read and rewrite
 * that field inside a register value.
 */
package com.st.controllers.PMIC;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class PmicJsonParser {

    /**
     * Shared by every instance; it is null until the first successful parseJson and is replaced on
     * each later one.
     */
    public static RegisterJsonModel.Registers registers;

    /**
     * Access kinds that getFieldAccess maps the JSON access text onto.
     */
    public enum ACCESS_TYPE {
        R_ONLY_ACCESS,
        W_ONLY_ACCESS,
        RW_ACCESS,
        RWE_ACCESS
    }

    /**
     * Returns true only when the file was read into registers; on either failure it shows a
     * blocking error dialog and returns false, so it has to run on the JavaFX application thread.
     */
    public boolean parseJson(String path) {
        Path filePath = Paths.get(path);

        // NOFOLLOW_LINKS makes a symbolic link count as present even when its target is missing;
        // reading it then fails and takes the invalid-file branch below.
        boolean fileExists = Files.exists(filePath, new LinkOption[] { LinkOption.NOFOLLOW_LINKS });

        if (!fileExists) {
            Alert message = new Alert(Alert.AlertType.ERROR, "The PMIC JSON file does not exist : \n" + path,
                    new ButtonType[0]);
            message.setHeaderText(null);
            // A negative-infinity minimum height lets the dialog grow to fit the path text instead
            // of cutting it off.
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
            return false;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Any read or mapping error, including JSON that does not match the model, lands in
            // the catch below and leaves the previous registers in place.
            registers = objectMapper.readValue(new File(path), RegisterJsonModel.Registers.class);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Alert message = new Alert(Alert.AlertType.ERROR, "Invalid PMIC NVM JSON file : \n" + path,
                    new ButtonType[0]);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
        }

        return false;
    }

    /**
     * Extract the value of a bit field from a given integer value.
     *
     * @param value  The integer value containing the bit field.
     * @param offset The bit offset.
     * @param width  The bit width.
     * @return The extracted bit field value.
     */
    public static int extractBits(int value, int offset, int width) {
        // Example: value 0xB4, offset 2, width 3 gives mask 7, then 0xB4 >> 2 = 45, and 45 & 7 =
        // 5.
        int mask = (1 << width) - 1;
        return (value >> offset) & mask;
    }

    /**
     * Update the value of a bit field in a given integer value.
     *
     * @param value      The original integer value.
     * @param offset     The bit offset.
     * @param width      The bit width.
     * @param fieldValue The new value for the bit field.
     * @return The integer value with the updated bit field.
     */
    public static int updateBits(int value, int offset, int width, int fieldValue) {
        // For width 3 the mask is 0b111, so the check below rejects any fieldValue above 7.
        int mask = (1 << width) - 1;

        // Ensure the new value fits within the specified bit width
        if (fieldValue > mask) {
            throw new IllegalArgumentException("The new bit value exceeds the maximum value for the specified bit width");
        }

        // Clear the bits at the specified offset and width
        value &= ~(mask << offset);

        // Set the new value in the bit field
        value |= (fieldValue & mask) << offset;

        // Example: value 0xB4, offset 2, width 3, fieldValue 2 first clears bits 2 to 4 to give
        // 0xA0, then ORs in 2 << 2 and returns 0xA8.
        return value;
    }

    /**
     * Writes every register and each of its fields to standard output with running indexes;
     * fieldIndex restarts at zero for each register.
     */
    public static void printRegisters() {
        int registerIndex = 0;
        int fieldIndex = 0;

        for (RegisterJsonModel.Register register : registers.getRegisters()) {
            System.out.println("Register index : " + registerIndex);
            System.out.println("    Address: " + register.getAddress());
            System.out.println("    Name: " + register.getName());
            System.out.println("    Description: " + register.getDescription());
            System.out.println("    Size: " + register.getSize());

            fieldIndex = 0;
            for (RegisterJsonModel.Field field : register.getFields()) {
                System.out.println("    Bit index : " + fieldIndex);

                RegisterJsonModel.Bit bit = field.getBit();
                System.out.println("        Bit Name: " + bit.getName());
                System.out.println("        Description: " + bit.getDescription());
                System.out.println("        BitOffset: " + bit.getBitOffset());
                System.out.println("        BitWidth: " + bit.getBitWidth());
                System.out.println("        Access: " + bit.getAccess());
                System.out.println("        PossibleValues: " + bit.getPossibleValues());

                fieldIndex++;
            }

            registerIndex++;
        }
    }

    /**
     * Returns the allowed-values map of the first field named inFieldName in the first register
     * named inReg, or null when either name has no match.
     */
    public Map<String, String> getFieldPossibleValues(String inReg, String inFieldName) {
        for (RegisterJsonModel.Register pRegister : PmicJsonParser.registers.getRegisters()) {
            if (pRegister.getName().equals(inReg)) {
                for (RegisterJsonModel.Field pField : pRegister.getFields()) {
                    if (pField.getBit().getName().equals(inFieldName)) {
                        return pField.getBit().getPossibleValues();
                    }
                }
            }
        }
        return null;
    }

    public int getFieldOffset(String inReg, String inFieldName) {
        for (RegisterJsonModel.Register pRegister : PmicJsonParser.registers.getRegisters()) {
            if (pRegister.getName().equals(inReg)) {
                for (RegisterJsonModel.Field pField : pRegister.getFields()) {
                    if (pField.getBit().getName().equals(inFieldName)) {
                        // Drops the first two characters of the stored offset and reads the rest
                        // as a decimal number, so "0x7" gives 7; a remainder that is not decimal
                        // throws NumberFormatException.
                        int offset = Integer.parseInt(pField.getBit().getBitOffset().substring(2));
                        return offset;
                    }
                }
            }
        }
        // -1 marks a register or field name that was not found, so check for it before using the
        // value as a shift in the bit helpers.
        return -1;
    }

    public int getFieldWidth(String inReg, String inFieldName) {
        for (RegisterJsonModel.Register pRegister : PmicJsonParser.registers.getRegisters()) {
            if (pRegister.getName().equals(inReg)) {
                for (RegisterJsonModel.Field pField : pRegister.getFields()) {
                    if (pField.getBit().getName().equals(inFieldName)) {
                        // Parsed the same way as the offset: the first two characters are skipped
                        // before the decimal parse.
                        int width = Integer.parseInt(pField.getBit().getBitWidth().substring(2));
                        return width;
                    }
                }
            }
        }
        // -1 again signals that no register or field matched.
        return -1;
    }

    public ACCESS_TYPE getFieldAccess(String inReg, String inFieldName) {
        for (RegisterJsonModel.Register pRegister : PmicJsonParser.registers.getRegisters()) {
            if (pRegister.getName().equals(inReg)) {
                for (RegisterJsonModel.Field pField : pRegister.getFields()) {
                    if (pField.getBit().getName().equals(inFieldName)) {
                        String ac = pField.getBit().getAccess();
                        ACCESS_TYPE access_type = ACCESS_TYPE.R_ONLY_ACCESS;
                        // Only the exact texts R, W and RWE get their own kinds; anything else,
                        // such as RW, maps to RW_ACCESS.
                        if ( ac .equals("R") ) {
                            access_type = ACCESS_TYPE.R_ONLY_ACCESS;
                        } else if ( ac.equals("W") ){
                            access_type = ACCESS_TYPE.W_ONLY_ACCESS;
                        } else if ( ac.equals("RWE") ){
                            access_type = ACCESS_TYPE.RWE_ACCESS;
                        } else access_type = ACCESS_TYPE.RW_ACCESS;
                        return access_type;
                    }
                }
            }
        }
        // An unknown register or field name is reported as read-only rather than as an error.
        return ACCESS_TYPE.R_ONLY_ACCESS;
    }
}
