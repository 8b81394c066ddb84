/*
 * Writes a small tab-separated flash layout file, opens it through FileManager, and checks that it
 * is recognized as TSV. Its valid rows become partitions, and a file with only a comment line
 * yields null.
 */
package com.st.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.WString;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTsvTest {

    @TempDir
    Path dir;

    @Test
    void tsvLayoutIsReadAsPartitions() throws Exception {
        // The extension is upper case.
        Path tsv = dir.resolve("layout.TSV");
        // The first line starts with '#'. Of the three data rows, the one whose Id is "bad" is not
        // a number, so only two partitions are expected.
        Files.write(tsv, ("#Opt\tId\tName\tType\tIP\tOffset\tBinary\n"
                + "-\t0x01\tfsbl1-boot\tBinary\tnone\t0x0\tfsbl.stm32\n"
                + "P\t0x21\tssbl\tBinary\tmmc0\t0x00080000\tu-boot.stm32\n"
                + "P\tbad\tskipped\tBinary\tmmc0\t0x0\tx.bin\n").getBytes());
        FileManager fileManager = new FileManager();
        FileType fileType = fileManager.openFile(new WString(tsv.toString()));

        assertTrue(fileManager.isTsv());
        assertEquals(ProgUtility.fType.FTYPE_TSV.ordinal(), fileType.fileType);
        FileTsvData data = (FileTsvData) fileType;
        assertEquals(2, data.partitions.size());
        // The Id "0x21" is read as a hexadecimal number, while the offset stays a string.
        assertEquals(0x21, data.partitions.get(1).getPhaseID());
        assertEquals("P", data.partitions.get(1).getOpt());
        assertEquals("mmc0", data.partitions.get(1).getPartIp());
        assertEquals("0x00080000", data.partitions.get(1).getOffset());
        assertEquals("u-boot.stm32", data.partitions.get(1).getBinary());

        Files.write(tsv, "# only a comment\n".getBytes());
        // With no data rows, openFile returns null rather than an empty partition list.
        assertNull(new FileManager().openFile(new WString(tsv.toString())));
    }
}
