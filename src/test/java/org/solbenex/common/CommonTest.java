/*
 * Tests three helpers in org.solbenex.common. The XML reader must return attribute values in the
 * order the names are asked for. A vCard must parse back from its own ISO-8859-1 bytes, before and
 * after its setters are called. The billing file writer must put one tab-separated record into a
 * file named with twelve digits and the sender.
 */
package org.solbenex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonTest {

    @TempDir
    Path dir;

    @Test
    void xmlReaderGivesValuesInTheOrderOfTheNamesAsked() throws Exception {
        File config = dir.resolve("config.xml").toFile();
        Files.writeString(config.toPath(), "<root><setting><queue zeta=\"z\" alpha=\"a\" mid=\"m\"/></setting></root>");
        // The third argument lists attribute names separated by commas, and the values come back
        // in that order. Asking for mid,zeta,alpha gives m, z, a, although the element holds zeta,
        // alpha, mid.
        Vector line = new XMLReader(config.getPath()).getLine("setting", "queue", "mid,zeta,alpha");
        assertEquals(Arrays.asList("m", "z", "a"), line);
    }

    @Test
    void vcardReadsBackWhatItWrites() throws Exception {
        Vcard card = new Vcard("John", "0912345678");
        // Decoding the buffer as ISO-8859-1 maps each byte to one char, so the parser sees exactly
        // the bytes the card wrote.
        Vcard read = new Vcard(new String(card.getBuffer().getBuffer(), "ISO8859_1"));
        assertEquals("John", read.getName());
        assertEquals("0912345678", read.getNumber());

        // The name with é checks that a non-ASCII Latin-1 character survives the round trip, and
        // that getBuffer reflects values given through the setters.
        card.setName("Jos\u00e9");
        card.setNumber("0987654321");
        read = new Vcard(new String(card.getBuffer().getBuffer(), "ISO8859_1"));
        assertEquals("Jos\u00e9", read.getName());
        assertEquals("0987654321", read.getNumber());
    }

    @Test
    void billFileWritesARecordToAFilePerMinute() throws Exception {
        BillFile bill = new BillFile(dir.toString() + "/", "txt");
        bill.writeToFile("84900000000");
        bill.close();
        // The first file with content is taken, and any empty files in the folder are skipped.
        File written = Arrays.stream(dir.toFile().listFiles()).filter(f -> f.length() > 0).findFirst().get();
        String[] fields = Files.readString(written.toPath()).split("\r\n")[0].split("\t");
        // The name must be twelve digits, then _993 and the extension given to the constructor.
        assertTrue(written.getName().matches("\\d{12}_993\\.txt"), written.getName());
        assertEquals(Arrays.asList("M", "84993", "84900000000"), Arrays.asList(fields).subList(0, 3));
        assertEquals(fields[3], fields[5]);
        // The record's time field must begin with the same twelve digits that the file name
        // carries.
        assertTrue(fields[3].startsWith(written.getName().substring(0, 12)));
        assertEquals(Arrays.asList("D", "4", "MAPMO.1:1", "0", "MAP.1:1 1/160", "4"),
                Arrays.asList(fields[4], fields[6], fields[7], fields[8], fields[9], fields[10]));
    }
}
