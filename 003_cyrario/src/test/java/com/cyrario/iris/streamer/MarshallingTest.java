/*
 * Checks the streamer factories with an interface type. A getter that throws must make the write
 * fail. A written Item is read back as a new object that implements Item and has the same values
 * and working equals, hashCode and toString. A second test checks the checksum table built for a
 * list of interfaces that has an empty slot.
 */
package com.cyrario.iris.streamer;

import static org.junit.Assert.*;

import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.invocation.InterfacesImplementor;
import com.cyrario.iris.util.DataBuffer;

import java.util.Arrays;

import org.junit.Test;

public class MarshallingTest {

    public interface Item {
        String getName();
        int getSize();
    }

    /**
     * Returns an anonymous Item whose getSize throws when failing is set, so that a write fails
     * partway through an object.
     */
    static Item item(String name, boolean failing) {
        return new Item() {
            public String getName() { return name; }
            public int getSize() {
                if (failing)
                    throw new IllegalStateException("no size");
                return 3;
            }
        };
    }

    @Test
    public void anObjectIsWrittenWholeOrNotAtAllAndReadBackAsAPlainObject() {
        IMarshallingStreamer out = new MarshallingStreamerFactory().getStreamer(Item.class);
        DataBuffer buffer = new DataBuffer();
        try {
            out.write(buffer, item("broken", true));
            fail("a failing getter was passed over");
        } catch (RuntimeException expected) {
        }

        // A new buffer holds only the good object, so the read below starts at its first byte.
        buffer = new DataBuffer();
        out.write(buffer, item("box", false));
        Item read = (Item) new UnmarshallingStreamerFactory().getStreamer(Item.class).read(new DataBuffer(buffer.toByteArray()));
        assertEquals("box", read.getName());
        assertEquals(3, read.getSize());
        assertTrue(read.equals(read));
        assertEquals(read.hashCode(), read.hashCode());
        assertTrue(read.toString().contains("Item"));
    }

    @Test
    public void anUnconfiguredInterfaceSlotHasNoNameAndChecksumZero() {
        IChecksumInterfaces table = new InterfacesImplementor(new Class[] { Runnable.class, null }).getInterfaces();
        assertEquals(Arrays.asList("java.lang.Runnable", null), Arrays.asList(table.getInterfaces()));
        assertEquals(0, table.getChecksums()[1]);
    }
}
