/*
 * Plain beans mirroring the PMIC NVM description JSON shown below, one class per nesting level:
 * Registers holds the register list, each Register holds its fields, and each Field wraps one Bit.
 * Every value, addresses, sizes, offsets and widths included, is kept as the string found in the
 * file, such as "0x90", so turning them into numbers is left to the code that reads these objects.
 * The lists and the possibleValues map start empty rather than null, so an object whose setter was
 * never called still gives something to iterate.
 */
package com.st.controllers.PMIC;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Jackson model of a PMIC NVM description file:
 * { "registers": [ { "address": "0x90", "name": "...", "description": "...", "size": "0x8",
 *     "fields": [ { "bit": { "name": "...", "description": "...", "bitOffset": "0x0", "bitWidth": "0x4",
 *       "access": "R|W|RW|RWE", "possibleValues": { "0x0": "meaning", ... } } } ] } ] }
 */
public class RegisterJsonModel {

    public static class Registers {
        /**
         * An ArrayList keeps the registers in the order they are added.
         */
        private List<Register> registers = new ArrayList<Register>();

        public List<Register> getRegisters() {
            return registers;
        }

        public void setRegisters(List<Register> registers) {
            this.registers = registers;
        }
    }

    public static class Register {
        private String address;
        private String name;
        private String description;
        private String size;
        /**
         * Fields keep the order they are added; nothing here checks that their bits fit within
         * size.
         */
        private List<Field> fields = new ArrayList<Field>();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public List<Field> getFields() {
            return fields;
        }

        public void setFields(List<Field> fields) {
            this.fields = fields;
        }
    }

    public static class Field {
        /**
         * The extra Field level matches the {"bit": {…}} wrapper around each entry of "fields".
         */
        private Bit bit;

        public Bit getBit() {
            return bit;
        }

        public void setBit(Bit bit) {
            this.bit = bit;
        }
    }

    public static class Bit {
        private String name;
        private String description;
        /**
         * Offset and width are hex strings; for example "0x0" and "0x4" cover bits 0 through 3 of
         * the register.
         */
        private String bitOffset;
        private String bitWidth;
        /**
         * Stored as given, such as "R", "W", "RW" or "RWE"; no value is checked here.
         */
        private String access;
        /**
         * A LinkedHashMap keeps the raw values, such as "0x0", in insertion order, each mapped to
         * its meaning.
         */
        private Map<String, String> possibleValues = new LinkedHashMap<String, String>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getBitOffset() {
            return bitOffset;
        }

        public void setBitOffset(String bitOffset) {
            this.bitOffset = bitOffset;
        }

        public String getBitWidth() {
            return bitWidth;
        }

        public void setBitWidth(String bitWidth) {
            this.bitWidth = bitWidth;
        }

        public String getAccess() {
            return access;
        }

        public void setAccess(String access) {
            this.access = access;
        }

        public Map<String, String> getPossibleValues() {
            return possibleValues;
        }

        public void setPossibleValues(Map<String, String> possibleValues) {
            this.possibleValues = possibleValues;
        }
    }
}
