package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MapCellTest {

    @Test
    public void aCellDecodesItsTilesFromThePrototypeAndItsValue() throws Exception {
        // 64 nibbles: tile 0 has no choice (-1 = 0xF), tile 1 three, the rest one; then value 2.
        byte[] stream = new byte[35];
        stream[0] = 34;
        // The high nibble comes first: F is tile 0, read as -1, and 3 is tile 1.
        stream[1] = (byte) 0xF3;
        for (int i = 2; i < 33; i++) {
            // Bytes 2 to 32 give 62 more nibbles of 1, for tiles 2 to 63.
            stream[i] = 0x11;
        }
        stream[34] = 2;
        MapCell prototype = new MapCell(new DataInputStream(new ByteArrayInputStream(stream)));
        assertEquals(-1, prototype.tiles[0]);
        assertEquals(3, prototype.tiles[1]);
        assertEquals(2, prototype.value);

        MapCell cell = new MapCell(prototype, false);
        // The value picks among a tile's choices; the ground tiles 0 and 1 are walkable.
        assertEquals(2, cell.getValue(1, 0));
        // Value 2 is neither ground tile 0 nor 1, so it blocks.
        assertFalse(cell.isWalkable(1, 0));
        assertTrue(cell.isWalkable(2, 0));
        // A tile with no choice is empty, and outside the cell nothing is walkable.
        assertEquals(127, cell.getValue(0, 0));
        assertFalse(cell.isWalkable(0, 0));
        assertFalse(cell.isWalkable(8, 0));

        // A tile with 0 choices is empty too, and the value goes on to the next tile.
        stream[1] = 0x03;
        // The stream is read again with tile 0's nibble now 0. Value 2 still lands on tile 1.
        cell = new MapCell(new MapCell(new DataInputStream(new ByteArrayInputStream(stream))), false);
        assertEquals(127, cell.getValue(0, 0));
        assertEquals(2, cell.getValue(1, 0));
    }
}
