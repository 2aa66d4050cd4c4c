import javax.microedition.lcdui.Image;
import java.util.Vector;
import com.nokia.mid.sound.Sound;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import com.nokia.mid.ui.DeviceControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class CityController {


	/**
	 * Writes item to out field by field, in a layout picked by item.kind, recursing into child
	 * frames. populate reads the kind-102 tree back in exactly this order, so a field added or
	 * moved here must be matched there. Bytes go through writeByte and shorts and ints through
	 * CityLogic, all truncating: a value of 200 written as a byte is read back by populate's
	 * readByte as -56.
	 */
	public static void encodeState(Frame out, Frame item) {
		switch (item.kind) {
		// Default layout, 6 bytes: flag, mode, stat 1, level, state, stat 0. populate reads the
		// last four of these after CityLogic.copyData, and the padding in case 158 counts on this
		// size.
		default:
			writeByte((byte)item.flag, out);
			writeByte((byte)item.mode, out);
			writeByte((byte)CityLogic.getStat(1, item), out);
			writeByte((byte)item.level, out);
			writeByte((byte)item.state, out);
			writeByte((byte)CityLogic.getStat(0, item), out);
			break;

		// Kinds 19 and 41 keep only flag and mode, 2 bytes.
		case 19:
		case 41:
			writeByte((byte)item.flag, out);
			writeByte((byte)item.mode, out);
			break;

		// A district (kind 30) is its building registry (slot 0) followed by its population (slot
		// 1), the order in which populate reads them.
		case 30:
			encodeState(out, (Frame)item.slots[0]);
			encodeState(out, (Frame)item.slots[1]);
			break;

		// A kind-83 record takes 10 bytes: mode, two shorts from ints 4 and 5, flag, then ints 2,
		// 3, 1 and 0 as bytes. Case 101 writes 10 zero bytes when it has no such child, so the
		// record size stays fixed either way.
		case 83:
			writeByte((byte)item.mode, out);
			CityLogic.writeShort((short)CityLogic.getInt(4, item), out);
			CityLogic.writeShort((short)CityLogic.getInt(5, item), out);
			writeByte((byte)item.flag, out);
			writeByte((byte)CityLogic.getInt(2, item), out);
			writeByte((byte)CityLogic.getInt(3, item), out);
			writeByte((byte)CityLogic.getInt(1, item), out);
			writeByte((byte)CityLogic.getInt(0, item), out);
			break;

		// Kind 160 (the frame findLeaf returns) stores int 1 as a short, then mode, flag as 0 or
		// 1, and int 0.
		case 160:
			CityLogic.writeShort((short)CityLogic.getInt(1, item), out);
			writeByte((byte)item.mode, out);
			if(item.flag != 0)
				writeByte((byte)1, out);
			else
				writeByte((byte)0, out);
			writeByte((byte)CityLogic.getInt(0, item), out);
			break;

		case 158:
		{
			// Entries in state 3 are skipped; the output is padded to 200 entries of 6 bytes.
			int total = 0;
			// Each group writes the count of its live entries before them, so a reader knows how
			// many records follow. With group sizes {3,1,2} and one entry in state 3, 5 records
			// are written and 195 padding records follow.
			for(int group = 0; group < 3; group++)
			{
				short groupSize = ((short[])item.slots[4])[group];
				int liveCount = 0;
				for(int j = 0; j < groupSize; j++)
					if((byte)((Frame[][])item.slots[3])[group][j].state != 3)
						liveCount++;

				CityLogic.writeShort((short)liveCount, out);
				int written = 0;
				short entryCount = ((short[])item.slots[4])[group];
				for(int k = 0; k < entryCount; k++)
				{
					Frame entry = ((Frame[][])item.slots[3])[group][k];
					if((byte)entry.state != 3)
					{
						encodeState(out, entry);
						written++;
					}
				}

				total += written;
			}

			// populate skips the same padding, so the registry is expected to hold at most 200
			// live entries.
			for(; total < 200; total++)
			{
				for(int l = 0; l < 6; l++)
					writeByte((byte)0, out);

			}

			break;
		}

		// The population (kind 170) writes its citizen count (int 3), entries 2 and 3 of its
		// slots[3] int array, then a histogram of moods: for each level 0..6, the number of
		// citizens whose findLevel equals it. populate rebuilds the moods from these seven counts.
		case 170:
			CityLogic.writeShort((short)CityLogic.getInt(3, item), out);
			CityLogic.writeShort((short)((int[])item.slots[3])[2], out);
			CityLogic.writeShort((short)((int[])item.slots[3])[3], out);
			// Seven passes go over all citizens: for 50 citizens that is 350 findLevel calls, each
			// scanning the threshold table of lookupValue from level 6 down.
			for(int level = 0; level < 7; level++)
			{
				int matches = 0;
				for(int i = 0; i < CityLogic.getInt(3, item); i++)
				{
					if(findLevel(((Link[])item.slots[1])[i].mood) == level)
						matches++;
				}

				CityLogic.writeShort((short)matches, out);
			}

			break;

		// The game state (kind 102) is the root of a save: ints 0 and 2 as full ints, int 1 and
		// level as bytes, then prices (slot 1), the kind-160 frame (slot 5), the farm (slot 3) and
		// the district (slot 2). populate follows the same order.
		case 102:
			CityLogic.writeInt(CityLogic.getInt(0, item), out);
			writeByte((byte)CityLogic.getInt(1, item), out);
			CityLogic.writeInt(CityLogic.getInt(2, item), out);
			writeByte((byte)item.level, out);
			encodeState(out, (Frame)item.slots[1]);
			encodeState(out, (Frame)item.slots[5]);
			encodeState(out, (Frame)item.slots[3]);
			encodeState(out, (Frame)item.slots[2]);
			break;

		// With its flag set, writes the sound and vibration settings, an int 3 and a byte 1, then
		// clears the flag so the block is written once per change, and marks out with
		// setActive2(true).
		case 58:
			if(item.flag != 0)
			{
				Frame current = CityController.getChild22(CityLogic.getCityRoot());
				if(isSoundOn(current))
					writeByte((byte)1, out);
				else
					writeByte((byte)0, out);
				if(isVibrationOn(current))
					writeByte((byte)1, out);
				else
					writeByte((byte)0, out);
				CityLogic.writeInt(3, out);
				writeByte((byte)1, out);
				item.flag = 0;
				setActive2(true, out);
			}
			break;

		// Kind 101 writes one byte telling whether a kind-83 child exists, then the child or 10
		// zero bytes in its place, then one byte of slots[1], mode, level, int 1, the flag as 0 or
		// 1, and int 0.
		case 101:
			byte hasChild;
			if(item.slots[2] != null)
				hasChild = 1;
			else
				hasChild = 0;
			if(hasChild != 0)
				writeByte((byte)1, out);
			else
				writeByte((byte)0, out);
			if(hasChild != 0)
				encodeState(out, (Frame)item.slots[2]);
			else
				for(int i = 0; i < 10; i++)
					writeByte((byte)0, out);

			for(int i = 0; i < 1; i++)
				writeByte(((byte[])item.slots[1])[i], out);

			writeByte((byte)item.mode, out);
			writeByte((byte)item.level, out);
			writeByte((byte)CityLogic.getInt(1, item), out);
			if(item.flag != 0)
				writeByte((byte)1, out);
			else
				writeByte((byte)0, out);
			writeByte((byte)CityLogic.getInt(0, item), out);
			break;

		// Kind 118 stores five shorts from slots[5]; populate reads them back as the prices.
		case 118:
			for(int i = 0; i < 5; i++)
				CityLogic.writeShort((short)((int[])item.slots[5])[i], out);

			break;

		// Kind 16 is an in-memory writer: its int 1 is forced to 1 and it is seeked to 0. A byte
		// then tells whether it has items (mode), its buffer (slot 1, length from int 0) is copied
		// to out, and its flag is cleared.
		case 16:
			if(1 != CityLogic.getInt(1, item))
				setIntArray0(1, 1, item);
			CityLogic.seekTo(0, item);
			int itemFlag;
			if(hasItems(item))
				itemFlag = 1;
			else
				itemFlag = 0;
			writeByte((byte)itemFlag, out);
			CityLogic.writeBytes((byte[])item.slots[1], CityLogic.getInt(0, item), out);
			item.flag = 0;
			break;
		}
	}

	/**
	 * Offers a key to a screen or pop-up by kind and returns true when the key is consumed, so the
	 * caller stops passing it on. Kinds without a case return false, while several pop-ups return
	 * true for every key while shown, which keeps keys from reaching the view beneath them.
	 */
	public static boolean handleScreenKey(int key, Frame frame)
	{
		switch(frame.kind)
		{
		default:
			return false;

		// Pop-ups of kinds 105 and 81 swallow keys only once they are enabled (mode set and int 1
		// equal to 3) and their content is loaded.
		case 105:
		case 81:
			if(isEnabled(frame) && hasContent(frame))
				return true;
			return false;

		// Soft-key bars: keys 6 and 5 press the buttons in slots 3 and 4, and false is returned so
		// the same key still reaches its command handler.
		case 68:
		case 143:
			if(key == 6)
				CityLogic.setPowered(true, (Frame)frame.slots[3]);
			else
			if(key == 5)
				CityLogic.setPowered(true, (Frame)frame.slots[4]);
			return false;

		// Kind 108 is the four-way menu. It acts only when enabled, loaded and short 0 of slots[3]
		// is 0, and every path returns true while it is shown.
		case 108:
		{
			if(isEnabled(frame) && hasContent(frame) && 0 == (byte)((short[])frame.slots[3])[0])
			{
				boolean handled;
				int command;
				// In state 1, keys 1, 3 and 4 map to selectMode commands 0..2; in other states
				// they map to pop-up commands 5, 4 and 6 (6 only when level is non-zero). Command
				// 8 means none; a real command first hides the menu, then dispatchCommand runs it.
				if(1 == (byte)frame.state)
				{
					handled = true;
					command = 8;
					switch(key)
					{
					case 1:
						command = 0;
						break;

					case 3:
						command = 1;
						break;

					case 4:
						command = 2;
						break;

					default:
						handled = false;
						break;
					}
					if(8 != command)
					{
						CityLogic.setVisible(false, frame);
						dispatchCommand(command, frame);
					}
					if(handled)
						return true;
				} else
				{
					handled = true;
					command = 8;
					switch(key)
					{
					case 1:
						command = 5;
						break;

					case 3:
						command = 4;
						break;

					case 4:
						if(0 != frame.level)
							command = 6;
						break;

					default:
						handled = false;
						break;
					}
					if(8 != command)
					{
						CityLogic.setVisible(false, frame);
						dispatchCommand(command, frame);
					}
					if(handled)
						return true;
				}
				// Keys shared by both states: 2 opens the pop-up of command 3 (runViewAction 10 on
				// the owner), and 6 hides the menu and closes the view's panels through action 0.
				command = 8;
				switch(key)
				{
				case 2:
					command = 3;
					break;

				case 6:
					CityLogic.setVisible(false, frame);
					runViewAction((byte)0, (Frame)frame.slots[1]);
					getX(CityLogic.getCityRoot());
					return true;
				}
				if(8 != command)
				{
					CityLogic.setVisible(false, frame);
					dispatchCommand(command, frame);
				}
			}
			return true;
		}

		// City view: the key first goes to the panel collector (slot 15), then to the status
		// control (slot 11) unless its flag is set. The game, map, cursor and registry references
		// are fetched before the handled check.
		case 127:
		{
			boolean handled;
			if(handleScreenKey(key, (Frame)frame.slots[15]))
			{
				handled = true;
			} else
			{
				Frame control = (Frame)frame.slots[11];
				boolean consumed;
				if(0 != control.flag)
				{
					consumed = false;
				} else
				{
					consumed = true;
					switch(key)
					{
					case 8:
					case 9:
					case 10:
						// Keys 8, 9 and 10 give modes 0, 1 and 2. A new mode expands the control,
						// goes to its slot-1 frame and is also written to int 0 of the speed
						// frame; pressing the current mode again calls setCollapsed with the
						// inverse of CityLogic.isMarked.
						int mode = key - 8;
						if(mode != getIntArray6(0, (Frame)control.slots[1]))
						{
							setCollapsed(false, control);
							setMode(mode, (Frame)control.slots[1]);
							setIntArray0(0, mode, CityLogic.getSpeedFrame(CityLogic.getCityRoot()));
						} else
						{
							setCollapsed(!CityLogic.isMarked(control), control);
						}
						break;

					default:
						consumed = false;
						break;
					}
				}
				handled = consumed;
			}
			Frame game = (Frame)frame.slots[14];
			Frame map = CityLogic.getNext(game);
			Frame cityState = getChild2c(game);
			Frame district = getChild2b(cityState);
			Frame registry = CityLogic.getFirst(district);
			Frame cursor = CityLogic.getLinked(CityLogic.getNext(game));
			if(handled)
				return true;
			// An idle view (state 0 with int 1 of the game's state at 0) swallows every key not
			// handled above.
			if(isIdle(frame))
				return true;
			boolean result = true;
			switch(key)
			{
			default:
				result = false;
				break;

			// Direction keys clear the mode of slots[13].slots[7] and move the cursor: key 1
			// heading 0 (up), 2 heading 2 (down), 3 heading 3 (left), 4 heading 1 (right),
			// matching moveCursor's directions. The initial 5 is the no-move heading that setMode
			// ignores.
			case 1:
			case 2:
			case 3:
			case 4:
				((Frame)((Frame)frame.slots[13]).slots[7]).mode = 0;
				int heading = 5;
				switch(key)
				{
				case 1:
					heading = 0;
					break;

				case 2:
					heading = 2;
					break;

				case 3:
					heading = 3;
					break;

				case 4:
					heading = 1;
					break;
				}
				setMode((byte)heading, cursor);
				CityLogic.refreshSchedule(false, frame);
				updateSoftKeys(frame);
				break;

			// Fire: while the map is in placement (isFlagged), an open path builds the chosen type
			// at the cursor cell, paying getChosenPrice from the city state, clearing the marker
			// and playing effect 3, and a blocked path plays effect 4. Outside placement it opens
			// the four-way menu (action 1).
			case 5:
				if(CityLogic.isFlagged(map))
				{
					if(CityLogic.hasOpenPath(cursor))
					{
						CityLogic.addAmount(-getChosenPrice(getChild2b(cityState)), cityState);
						addUnit(getChosenType(registry), getCursorCellX(cursor), getCursorCellY(cursor), district);
						clearBuffer(map);
						updateSoftKeys(frame);
						playEffect((byte)3);
					} else
					{
						playEffect((byte)4);
					}
				} else
				{
					((Frame)((Frame)frame.slots[13]).slots[7]).mode = 0;
					runViewAction((byte)1, frame);
				}
				setRedrawFlag(true, CityLogic.getCityRoot());
				getX(CityLogic.getCityRoot());
				break;

			// Back: in placement it cancels the placement, forces a redraw and counts as handled;
			// otherwise the key is handled only when slots[13] is not toggled.
			case 6:
				if(CityLogic.isFlagged(map))
				{
					clearBuffer(map);
					setRedrawFlag(true, CityLogic.getCityRoot());
				} else
				if(!CityLogic.isToggled((Frame)frame.slots[13]))
				{
					result = true;
				} else
				{
					result = false;
				}
				updateSoftKeys(frame);
				if(result)
					getX(CityLogic.getCityRoot());
				break;
			}
			return result;
		}

		// Collector: panels are asked in the order they were opened (applyToNodes appends them),
		// and the first one that consumes the key stops the search.
		case 122:
			for(int i = 0; i < CityLogic.getInt(0, frame); i++)
				if(handleScreenKey(key, ((Frame[])frame.slots[1])[i]))
					return true;
			return false;

		// Kind 121 pop-up: key 6 resets it and reopens the four-way menu on its owner through
		// action 7; every key is swallowed.
		case 121:
			if(isEnabled(frame) && hasContent(frame) && 1 != (byte)frame.state)
			{
				if(key == 6)
				{
					resetFlags(frame);
					runViewAction((byte)7, (Frame)frame.slots[1]);
				}
			}
			return true;

		// Kind 139 pop-up: key 6 runs command 18 on the owner through handleCommand; every key is
		// swallowed.
		case 139:
			if(isEnabled(frame) && hasContent(frame))
			{
				switch(key)
				{
				case 6:
					CityController.handleCommand(18, (Frame)frame.slots[1]);
					break;
				}
			}
			return true;
		}
	}

	/**
	 * Reads one value from a serialised stream with back-references: a short marker of 0
	 * introduces a new value, 1 stands for null, and n >= 2 refers to a value stored before at
	 * index n - 2. type gives the value type unless readType makes it come from the stream. New
	 * values are stored in the table at slots[5] so later markers can refer to them.
	 */
	public static Object readValue(byte type, boolean readType, boolean extra, Frame frame)
	{
		Object value = null;
		// 0 reads a new value, 1 is null, larger numbers refer back to values read before.
		short marker = CityLogic.readShort(frame);
		if(0 == marker)
		{
			byte valueType = type;
			if(readType)
				valueType = readByte(frame);
			// The index is reserved and the counter (int 2) advanced before the body is read, so
			// values nested inside this one take the following indices, and this one is stored
			// only after they are read.
			int index = CityLogic.getInt(2, frame);
			setIntArray0(2, index + 1, frame);
			Object values[] = (Object[])frame.slots[5];
			Object result = null;
			switch(valueType)
			{
			// Type 18: a byte array whose length is a 4-byte int read first.
			case 18:
				result = readBytes(readIntFromBytes(frame), frame);
				break;

			// Types 13 and 17 build a Frame2 record; its kindCode decides between a glyph lookup
			// table (buildLookupTable) and a length-prefixed payload (readRecord).
			case 13:
			{
				Frame2 record = new Frame2(3);
				result = record;
				if(record.kindCode == 3)
					buildLookupTable(frame, record);
				else
					readRecord(frame, record);
				break;
			}

			case 17:
			{
				Frame2 record = new Frame2(2);
				result = record;
				if(record.kindCode == 3)
					buildLookupTable(frame, record);
				else
					readRecord(frame, record);
				break;
			}

			// Type 12, a sprite table: its 8-shorts-per-entry values (type 5), then its image,
			// whose type byte is read from the stream, so the -22 passed here does not act as the
			// type.
			case 12:
			{
				Table table = new Table();
				result = table;
				table.values = (short[])readValue((byte)5, false, false, frame);
				table.info = (ImageCell)readValue((byte)-22, true, false, frame);
				break;
			}

			// Types 1, 6..11 and 14..16 create frames of fixed kinds and let CityLogic.readState
			// fill them.
			case 15:
			{
				Frame child = new Frame(145);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 14:
			{
				Frame child = new Frame(148);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 11:
			{
				Frame child = new Frame(4);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 10:
			{
				Frame child = new Frame(150);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 9:
			{
				Frame child = new Frame(25);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 8:
			{
				Frame child = new Frame(137);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 7:
			{
				Frame child = new Frame(168);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 6:
			{
				Frame child = new Frame(55);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 2:
			{
				// Rebuilds the image bytes around the stored sections, then decodes them.
				ImageCell cell = new ImageCell();
				result = cell;
				int length = readIntFromBytes(frame);
				int dataLength = length;
				short paletteSize = CityLogic.readShort(frame);
				short extraSize = CityLogic.readShort(frame);
				readBoolean(frame);
				// Size arithmetic: a 16-entry palette gives paletteBytes 16 * 3 + 12 = 60 and
				// headerSize 93. An extra block of 20 bytes adds 32 more to the header and
				// shortens the data by 24.
				int headerSize = 33;
				int paletteBytes = paletteSize * 3;
				if(paletteSize > 0)
				{
					paletteBytes += 12;
					headerSize = 33 + paletteBytes;
				}
				if(extraSize > 0)
				{
					headerSize += extraSize + 12;
					dataLength = length - (extraSize + 4);
				}
				// The buffer holds the header, the data less 21 bytes, and 18 bytes more (4 + 10 +
				// 4). The readSection calls below fill it, each returning the next write position.
				byte buffer[] = new byte[headerSize + (4 + dataLength - 21 + 10 + 4)];
				int pos = CityLogic.readSection(frame, 17, buffer, writeString("", buffer, 0)) + paletteBytes;
				if(extraSize > 0)
				{
					buffer[pos++] = 0;
					buffer[pos++] = 0;
					buffer[pos++] = (byte)(extraSize >>> 8);
					buffer[pos++] = (byte)(extraSize & 0xff);
					pos = CityLogic.readSection(frame, extraSize + 4, buffer, writeString("", buffer, pos));
				}
				writeString("", buffer, CityLogic.readSection(frame, dataLength - 21, buffer, writeString("", buffer, CityLogic.readSection(frame, 4, buffer, pos))));
				// The palette value (type 3) is copied in at offset 41, after its length less 4 is
				// stored big-endian at 35..36. A 16-entry palette is 52 bytes, so that length is
				// 48.
				byte palette[] = (byte[])readValue((byte)3, false, false, frame);
				int paletteLength = palette.length - 4;
				buffer[33] = 0;
				buffer[34] = 0;
				buffer[35] = (byte)(paletteLength >>> 8);
				buffer[36] = (byte)(paletteLength & 0xff);
				writeString("", buffer, 37);
				System.arraycopy(palette, 0, buffer, 41, palette.length);
				// Image.createImage decodes the rebuilt bytes, and the image's width and height
				// are kept on the cell.
				Image image = Image.createImage(buffer, 0, buffer.length);
				cell.width = (short)image.getWidth();
				cell.height = (short)image.getHeight();
				cell.image = image;
				break;
			}

			// Type 5: a short count n followed by 8 * n packed shorts, one 8-short entry per
			// sprite or glyph; n = 3 reads 24 values.
			case 5:
			{
				int count = CityLogic.readShort(frame) << 3;
				short shorts[] = new short[count];
				for(int i = 0; i < count; i++)
					shorts[i] = CityLogic.readPackedShort(frame);

				result = shorts;
				break;
			}

			// Type 4, a glyph range map: its values, then a counts array whose size is read as an
			// int and whose first entry is read here. buildLookupTable fills entry 1, entry 2 and
			// the entries from 3 onward.
			case 4:
			{
				Frame2 record = new Frame2(1);
				record.values = (short[])readValue((byte)5, false, false, frame);
				record.counts = new short[readIntFromBytes(frame)];
				record.counts[0] = CityLogic.readShort(frame);
				result = record;
				break;
			}

			// Type 3: raw palette bytes, 4 plus 3 per entry of the short count.
			case 3:
				result = readBytes(4 + CityLogic.readShort(frame) * 3, frame);
				break;

			// Negative types are boxed primitives: -2 Boolean, -3 Byte, -4 Short, -6 Integer.
			case -2:
				result = new Boolean(readBoolean(frame));
				break;

			case 1:
			{
				Frame child = new Frame(120);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case 16:
			{
				Frame child = new Frame(11);
				result = child;
				CityLogic.readState(frame, child);
				break;
			}

			case -3:
				result = new Byte(readByte(frame));
				break;

			case -4:
				result = new Short(CityLogic.readShort(frame));
				break;

			case -6:
				result = new Integer(readIntFromBytes(frame));
				break;

			// An unknown type reads nothing more but still uses up an index, which stores null.
			default:
				result = null;
				break;
			}
			values[index] = result;
			value = result;
		} else
		if(1 == marker)
		{
			value = null;
		} else
		{
			// Back-reference: the shared tables in slots[3] (int 5 of them) are searched first,
			// each covering getInt(3, table) indices, then this frame's own table up to int 4.
			// With shared tables of 10 and 5 entries, marker 14 gives offset 12, which skips the
			// first table and returns entry 2 of the second.
			short offset = (short)(marker - 2);
			int tableCount = CityLogic.getInt(5, frame);
			for(int j = 0; j < tableCount; j++)
			{
				Frame table = ((Frame[])frame.slots[3])[j];
				if(table != null)
				{
					if(offset < CityLogic.getInt(3, table))
						return ((Object[])table.slots[4])[offset];
					offset = (short)(offset - CityLogic.getInt(3, table));
				}
			}

			// An offset past every table gives null.
			if(offset < CityLogic.getInt(4, frame))
				value = ((Object[])frame.slots[5])[offset];
			else
				value = null;
		}
		return value;
	}

    /**
     * Handles a widget event for node by kind and returns whether it was consumed. Buttons (137)
     * and lists (168, 148) react to key events -122..-120, where -122 releases and the other two
     * press. Kind 0 frames form a chain of event targets whose top is the city root's slot 7.
     * Other kinds return false.
     */
    public static boolean handleEvent(Frame source, int event, int arg, Frame node) {
        short type = node.kind;
        if (type != 0) {
            if (type != 168 && type != 148) {
                if (type != 137) {
                    return false;
                }
                boolean handled;
                // A button takes only arg 5 (fire), pressing on -121 and -120 and releasing on
                // -122.
                if (event >= -122 && event <= -120 && arg == 5) {
                    boolean pressed;
                    if (event != -122) {
                        pressed = true;
                    } else {
                        pressed = false;
                    }
                    CityLogic.setPowered(pressed, node);
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
            boolean handled;
            // -115 refreshes the scroll arrows. -128 highlights or clears both arrows by arg, but
            // reports the event as unhandled so it keeps travelling.
            if (event == -115) {
                CityLogic.updateScrollArrows(node);
                handled = true;
            } else if (event == -128) {
                if (node.slots[7] != null) {
                    boolean highlighted;
                    if (arg != 0) {
                        highlighted = true;
                    } else {
                        highlighted = false;
                    }
                    CityLogic.setHighlighted(highlighted, (Frame) node.slots[7]);
                    CityLogic.setHighlighted(highlighted, (Frame) node.slots[8]);
                }
                handled = false;
            } else if (event >= -122 && event <= -120) {
                // direction keys depend on the orientation flag
                int step = 0;
                // Short 5 set means a vertical list driven by arg 1 and 2; otherwise arg 3 and 4
                // move it.
                if (getShortArray0(5, node) != 0) {
                    if (arg == 1) {
                        step = -1;
                    } else if (arg == 2) {
                        step = 1;
                    }
                } else if (arg == 3) {
                    step = -1;
                } else if (arg == 4) {
                    step = 1;
                }
                if (step != 0) {
                    // A list with no items still consumes the key.
                    if (getIntArray5(1, node) <= 0) {
                        handled = true;
                    } else {
                        if (node.slots[7] != null) {
                            Frame arrow;
                            // Step +1 presses the arrow in slot 7 and -1 the one in slot 8, the
                            // right and left arrows setOwner stores for a strip.
                            if (step == 1) {
                                arrow = (Frame) node.slots[7];
                            } else {
                                arrow = (Frame) node.slots[8];
                            }
                            boolean pressed;
                            if (event != -122) {
                                pressed = true;
                            } else {
                                pressed = false;
                            }
                            CityLogic.setPowered(pressed, arrow);
                        }
                        // Only -120 moves the selection; -121 and -122 only press and release the
                        // arrow. Both list kinds call moveSelection the same way.
                        if (event == -120) {
                            if (node.kind != 148) {
                                moveSelection(step, true, node);
                            } else {
                                moveSelection(step, true, node);
                            }
                        }
                        handled = true;
                    }
                } else {
                    // look for an item bound to the pressed key
                    boolean found = false;
                    // Kind 148 looks for the item whose short 9 equals the key, skipping disabled
                    // items (short 5 of 0) when skip mode (short 8) is on, then selects and
                    // presses it.
                    if (node.kind == 148) {
                        for (int index = 0; index < getIntArray5(1, node); index++) {
                            Frame item = ((Frame[]) node.slots[6])[index];
                            if (getShortArray0(5, item) == 0 && getShortArray0(8, node) != 0
                                    || arg != (byte) getShortArray0(9, item)) {
                                continue;
                            }
                            setCurrentIndex(index, true, node);
                            boolean pressed;
                            if (event != -122) {
                                pressed = true;
                            } else {
                                pressed = false;
                            }
                            CityLogic.setPowered(pressed, item);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                }
            } else {
                handled = false;
            }
            return handled;
        }
        boolean handled;
        switch (event) {
            // Kind 0: -119 detaches the source from its parent.
            case -119:
                updateChain(null, source);
                handled = true;
                break;
            // -118 takes over from the previous target, chosen by root short 9: 1 picks the root's
            // current top (slot 7), anything else this node's link (slot 5). Content moves over
            // when this node has none; mode 1 also unwinds the old chain (-117) and makes this
            // node the top, mode 2 detaches the previous target. The focus is then reset and short
            // 9 cleared.
            case -118:
                {
                    Frame root = CityLogic.getCityRoot();
                    byte mode = (byte) getShortArray0(9, root);
                    Frame previous;
                    if (mode == 1) {
                        previous = (Frame) root.slots[7];
                    } else {
                        previous = (Frame) node.slots[5];
                    }
                    Frame content = null;
                    if (previous != null) {
                        if (CityLogic.getContent(node) == null) {
                            content = CityLogic.getContent(previous);
                        }
                        if (mode == 1) {
                            CityLogic.sendEvent(previous, -117, -1, node);
                            root.slots[7] = node;
                        } else if (mode == 2) {
                            updateChain(null, previous);
                        }
                        if (content != null) {
                            updateChain(content, node);
                        }
                    }
                    CityLogic.resetFocus(root);
                    repaint(node);
                    CityLogic.setShort(9, (short) 0, root);
                    handled = true;
                    break;
                }
            case -117:
                {
                    // unlink the chain from the source up to this node
                    Frame next;
                    // Each frame from source up to node has its link (slot 5) cleared and gets
                    // -119 with its former link as target; node must be reachable from source
                    // through these links.
                    for (Frame current = source; current != node; current = next) {
                        next = (Frame) current.slots[5];
                        current.slots[5] = null;
                        CityLogic.sendEvent(current, -119, -1, next);
                    }
                    handled = true;
                    break;
                }
            // -116 pops: a node with a link detaches and passes the event on to the link. At the
            // end of the chain the current top unwinds to this node, which becomes the top; if
            // something lies below it, short 9 is set to 1 and -118 is sent so that frame takes
            // over, otherwise the top is cleared and detached.
            case -116:
                if (node.slots[5] != null) {
                    updateChain(null, node);
                    CityLogic.sendEvent(source, event, arg, (Frame) node.slots[5]);
                } else {
                    Frame root = CityLogic.getCityRoot();
                    CityLogic.sendEvent((Frame) root.slots[7], -117, -1, node);
                    root.slots[7] = node;
                    CityLogic.setShort(9, (short) 0, root);
                    Frame currentRoot = CityLogic.getCityRoot();
                    Frame top = (Frame) currentRoot.slots[7];
                    Frame below = (Frame) top.slots[5];
                    if (below != null) {
                        Frame newRoot = CityLogic.getCityRoot();
                        CityLogic.setShort(9, (short) 1, newRoot);
                        repaint(newRoot);
                        CityLogic.sendEvent((Frame) newRoot.slots[7], -118, -3, below);
                    } else {
                        repaint(currentRoot);
                        currentRoot.slots[7] = null;
                        updateChain(null, top);
                    }
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Attaches node to owner by node.kind, and for some kinds also lays out the owner. The nested
     * tests act as a switch: kinds 26, 62, 23, 20, 155, 92 and 164 have their own handling, and
     * every other kind goes through attachDefault.
     */
    public static void setOwner(Frame owner, Frame node) {
        short type = node.kind;
        if (type != 26) {
            if (type != 62) {
                if (type != 23) {
                    if (type != 20) {
                        if (type != 155) {
                            if (type != 92) {
                                if (type != 164) {
                                    attachDefault(owner, node);
                                    return;
                                }
                                // Kind 164: after attaching, slot 14 takes the text of slot 13 and
                                // is given a rectangle of its own size at (0, 0).
                                attachDefault(owner, node);
                                Frame frame = (Frame) node.slots[14];
                                CityLogic.setLabelText(new Frame((Frame) node.slots[13], 11), frame);
                                Frame clipped = (Frame) node.slots[14];
                                CityLogic.initRect((short) 0, (short) 0, CityLogic.getWidth(clipped), getFrameHeight(clipped), clipped);
                                return;
                            }
                            // Kind 92 only records its owner in slot 6 and turns itself on.
                            node.slots[6] = owner;
                            CityController.setActive(true, node);
                            return;
                        }
                        // Kind 155, the unit panel: takes its text style from label 1 of slot 26,
                        // turns slot 18 off and attaches the four toolbar buttons to slot 29
                        // before laying out the toolbar. The focus then goes to the panel's slot-2
                        // widget, and the root is marked dirty.
                        attachDefault(owner, node);
                        Frame styled = (Frame) node.slots[25];
                        copyStyle(((Frame[]) node.slots[26])[1], styled);
                        CityController.setActive(false, (Frame) node.slots[18]);
                        Frame toolbar = (Frame) node.slots[19];
                        Frame target = (Frame) node.slots[29];
                        Frame buttons = (Frame) toolbar.slots[1];
                        // Buttons are attached in the order 3, 2, 0, 1 before buildLayout runs;
                        // this order may decide where each button is placed.
                        updateChain(target, ((Frame[]) buttons.slots[2])[3]);
                        updateChain(target, ((Frame[]) buttons.slots[2])[2]);
                        updateChain(target, ((Frame[]) buttons.slots[2])[0]);
                        updateChain(target, ((Frame[]) buttons.slots[2])[1]);
                        CityLogic.buildLayout((Frame) node.slots[19]);
                        Frame panel = (Frame) node.slots[18];
                        CityLogic.focus(panel, (Frame) panel.slots[2]);
                        CityLogic.setDirty(true, CityLogic.getCityRoot());
                        return;
                    }
                    // Kind 20, a map: scans rows 13..57 and columns 23..72 for the first cell
                    // canPlace accepts and stores that cell plus 4 in ints 0 and 1, so a free cell
                    // (23, 13) gives (27, 17). If no cell is free, the ints keep their values.
                    // syncCursorCell then copies them to the frame in slot 5.
                    node.slots[3] = owner;
                    // take the first free cell of the grid
                    boolean placed = false;
                    for (int row = 13; row < 58 && !placed; row++) {
                        for (int column = 23; column < 73 && !placed; column++) {
                            if (!placed && CityController.canPlace(column, row, node)) {
                                setIntArray0(0, column + 5 - 1, node);
                                setIntArray0(1, row + 5 - 1, node);
                                placed = true;
                            }
                        }
                    }
                    syncCursorCell((Frame) node.slots[5]);
                    if (node.mode != 0) {
                        CityLogic.clearLabel((byte) 0, (Frame) node.slots[3]);
                    }
                    return;
                }
                // horizontal strip with an arrow at each side
                Frame content = getNodeAt(0, owner);
                Frame bar = getNodeAt(1, owner);
                Frame leftArrow = getNodeAt(0, bar);
                Frame rightArrow = getNodeAt(1, bar);
                short width = CityLogic.getWidth(owner);
                short height = getFrameHeight(owner);
                short arrowWidth = CityLogic.getWidth(leftArrow);
                short arrowTop = CityLogic.getY(leftArrow);
                // The strip fills the owner between its arrows with a 1-pixel gap on each side:
                // owner width 128 and arrow width 10 give items 106 wide, with the content
                // starting at x 11.
                int itemWidth = width - 2 * arrowWidth - 2;
                setPosition((short) (arrowWidth + 1), (short) 0, content);
                CityLogic.setSize((short) itemWidth, height, content);
                owner.slots[7] = rightArrow;
                owner.slots[8] = leftArrow;
                owner.slots[9] = content;
                CityLogic.setSize(width, height, bar);
                setPosition((short) 0, (short) 0, bar);
                setPosition((short) 0, arrowTop, leftArrow);
                setPosition((short) (width - arrowWidth), arrowTop, rightArrow);
                int count = getIntArray5(1, owner);
                int x = 0;
                // Items are placed side by side at x = 0, itemWidth, 2 * itemWidth and so on, each
                // centred vertically in the content, so one shows at a time; updateScrollArrows
                // and selectIndex(0) then show the first.
                for (int index = 0; index < count; index++) {
                    Frame item = CityLogic.getItemAt(index, owner);
                    CityLogic.setSize((short) itemWidth, getFrameHeight(item), item);
                    setPosition((short) x, (short) ((getFrameHeight(content) - getFrameHeight(item)) / 2), item);
                    updateChain(content, item);
                    Frame label = getNodeAt(0, item);
                    CityLogic.setSize((short) itemWidth, getFrameHeight(item), label);
                    x += itemWidth;
                }
                CityLogic.updateScrollArrows(owner);
                selectIndex(0, owner);
                return;
            }
            // Kind 62 attaches, then sets which of its buttons are enabled (updateButtons).
            attachDefault(owner, node);
            updateButtons(node);
            return;
        }
        // Kind 26 only records its owner.
        node.slots[5] = owner;
    }

    /**
     * Runs a numbered action of the city view (kind 127); other kinds are ignored. Actions 0..12
     * close, open or switch panels and pop-ups. Several actions call others (5 calls 4, 7 calls
     * 1), so changing one also changes its callers.
     */
    public static void runViewAction(byte action, Frame node) {
        if (node.kind != 127) {
            return;
        }
        Frame game = (Frame) node.slots[14];
        Frame map = CityLogic.getNext(game);
        Frame cursor = CityLogic.getLinked(CityLogic.getNext(game));
        boolean finished = false;
        switch (action) {
            case 0:
                closePanels(node);
                finished = true;
                break;
            // Action 1 opens the four-way menu (kind 108) in slot 9, passing whether the cursor
            // rests on a building (skipsOccupied).
            case 1:
                {
                    Frame child = new Frame(node, CityLogic.skipsOccupied(cursor), 108);
                    node.slots[9] = child;
                    openPanel((Frame) node.slots[9], node);
                    finished = true;
                    break;
                }
            // Action 2 opens pop-up 0 with no target; action 3 opens pop-up 1 for the building
            // under the cursor.
            case 2:
                closePanels(node);
                CityLogic.createPopup((byte) 0, null, node);
                finished = true;
                break;
            case 3:
                closePanels(node);
                CityLogic.createPopup((byte) 1, CityLogic.resolveTarget(cursor), node);
                finished = true;
                break;
            // Action 4 sets the cursor's mode from CityLogic.getCursorMode.
            case 4:
                {
                    Frame model = CityLogic.getLinked(CityLogic.getNext((Frame) node.slots[14]));
                    model.mode = CityLogic.getCursorMode(model);
                    break;
                }
            // Action 5 runs action 4, then removes and releases the view's overlay in slot 17.
            case 5:
                runViewAction((byte) 4, node);
                CityLogic.removeChild((Frame) node.slots[17], node);
                CityController.release((Frame) node.slots[17]);
                node.slots[17] = null;
                finished = true;
                break;
            case 6:
                updateSoftKeys(node);
                break;
            case 7:
                CityLogic.closePopup(node);
                runViewAction((byte) 1, node);
                break;
            // Action 8, with the cursor on a building and the registry flag set, replaces that
            // building with the chosen type at its cell, clears the flag and moves the cursor onto
            // the new unit. Otherwise it resets the marker (slot 5 of the map) to mode 1 with no
            // target and shifts it to the first offset within its size whose area is free.
            case 8:
                {
                    if (CityLogic.skipsOccupied(cursor)) {
                        Frame grid = CityLogic.getNext(game);
                        Frame registry = CityLogic.getFirst(getCurrentDistrict());
                        if (isFlagSet(registry)) {
                            Frame selection = CityLogic.resolveTarget(cursor);
                            int cellX = CityLogic.getState(selection);
                            int cellY = getCellY(selection);
                            clearSelection(grid);
                            placeItem(getChosenType(registry), cellX, cellY, grid);
                            registry.flag = 0;
                            CityLogic.refresh(registry);
                            Frame placed = findAt(cellX, cellY, map);
                            cursor.slots[2] = placed;
                            setIntArray0(0, CityLogic.getState((Frame) cursor.slots[2]), cursor);
                            setIntArray0(1, getCellY((Frame) cursor.slots[2]), cursor);
                        }
                        break;
                    }
                    Frame marker = (Frame) map.slots[5];
                    marker.slots[2] = null;
                    marker.mode = 1;
                    // search the nearest free area starting at the marker's position
                    int dy = 0;
                    int size = CityLogic.computeSize(marker);
                    int dx;
                    boolean free;
                    // Offsets are tried row by row: for size 2 the order is (0,0), (1,0), (0,1),
                    // (1,1), and the first free one is kept.
                    do {
                        dx = 0;
                        do {
                            Frame area = (Frame) marker.slots[1];
                            free = CityLogic.canPlaceArea(CityLogic.getInt(0, marker) + dx, CityLogic.getInt(1, marker) + dy, size, area);
                        } while (!free && ++dx < size);
                    } while (!free && ++dy < size);
                    setIntArray0(0, CityLogic.getInt(0, marker) + dx, marker);
                    setIntArray0(1, CityLogic.getInt(1, marker) + dy, marker);
                    CityLogic.setDirty(false, node);
                    break;
                }
            case 9:
                CityLogic.closePopup(node);
                finished = true;
                break;
            // Actions 10, 11 and 12 close the panels and open the kind-139 pop-up with kinds 2, 0
            // and 1 in slot 16.
            case 10:
            case 11:
            case 12:
                {
                    closePanels(node);
                    int kind;
                    switch (action) {
                        case 10:
                            kind = 2;
                            break;
                        case 11:
                            kind = 0;
                            break;
                        case 12:
                            kind = 1;
                            break;
                        default:
                            kind = 3;
                            break;
                    }
                    Frame child = new Frame(node, (byte) kind, 139);
                    node.slots[16] = child;
                    openPanel((Frame) node.slots[16], node);
                    finished = true;
                    break;
                }
            default:
                break;
        }
        // Only actions that set finished refresh the soft keys (updateSoftKeys) here; action 6 does it
        // directly.
        if (finished) {
            updateSoftKeys(node);
        }
    }

    /**
     * Returns the resource frame for id from the manager's cache, creating it on first use, loads
     * its dependencies recursively, then loads or queues it when it is neither satisfied nor busy,
     * and counts the use. node is the resource manager: slots[2][0] holds the cache, slot 1 the
     * data source and slot 0 the use counts.
     */
    private static Frame loadResource(int id, byte variant, Frame node) {
        int[] dependencies = new int[9];
        int count = fillDependencies(id, dependencies, node);
        Frame cache = ((Frame[]) node.slots[2])[0];
        Frame resource;
        // The id is also the cache index, so ids must stay below the length of the cache array.
        if ((resource = ((Frame[]) cache.slots[1])[id]) == null) {
            Frame source = (Frame) node.slots[1];
            int index;
            // maps the resource id to its index in the source
            switch (id) {
                case 0:
                    index = 0;
                    break;
                case 1:
                    index = 21;
                    break;
                case 2:
                    index = 20;
                    break;
                case 3:
                    index = 22;
                    break;
                case 4:
                    index = 27;
                    break;
                case 5:
                    index = 26;
                    break;
                case 6:
                    index = 23;
                    break;
                case 7:
                    index = 24;
                    break;
                // Id 9 depends on the variant: variant 2 reads index 0 and any other variant index
                // 1. The callers in this file (newWithChild, requestResource) pass variant 1.
                case 9:
                    switch (variant) {
                        case 2:
                            index = 0;
                            break;
                        default:
                            index = 1;
                            break;
                    }
                    break;
                case 10:
                    index = 16;
                    break;
                case 11:
                    index = 14;
                    break;
                case 12:
                    index = 17;
                    break;
                case 13:
                    index = 2;
                    break;
                case 14:
                    index = 9;
                    break;
                case 15:
                    index = 10;
                    break;
                case 16:
                    index = 18;
                    break;
                case 17:
                    index = 11;
                    break;
                case 18:
                    index = 15;
                    break;
                case 19:
                    index = 13;
                    break;
                case 20:
                    index = 12;
                    break;
                case 21:
                    index = 3;
                    break;
                case 22:
                    index = 7;
                    break;
                case 23:
                    index = 19;
                    break;
                case 24:
                    index = 8;
                    break;
                case 25:
                    index = 5;
                    break;
                case 26:
                    index = 6;
                    break;
                case 27:
                    index = 4;
                    break;
                case 28:
                    index = 28;
                    break;
                case 29:
                    index = 29;
                    break;
                case 30:
                    index = 30;
                    break;
                case 31:
                    index = 31;
                    break;
                default:
                    // The range test admits only id 8, which maps to index 25; any other id
                    // without a case maps to index 0.
                    if (id >= 8 && id <= 8) {
                        index = 25 + id - 8;
                        break;
                    }
                    index = 0;
                    break;
            }
            // A new loader of kind 116 keeps the source (slot 1), the source index (mode), the
            // dependency count (int 5) and an array for the dependency frames (slot 3). It is
            // stored in the cache before the dependencies are loaded.
            Frame created = new Frame(116);
            created.slots[1] = source;
            created.mode = (short) index;
            resource = created;
            setChildAt(created, id, cache);
            setIntArray0(5, count, created);
            Frame[] children = new Frame[CityLogic.getInt(5, created)];
            created.slots[3] = children;
        }
        // Dependencies are loaded recursively with the same variant. A dependency cycle would
        // recurse without end.
        for (int i = 0; i < count; i++) {
            Frame dependency = loadResource(dependencies[i], variant, node);
            ((Frame[]) resource.slots[3])[i] = dependency;
        }
        if (!CityLogic.isSatisfied(resource) && !hasActiveChild(resource)) {
            boolean deferred;
            // A node flag of 0 queues the resource on the loader's queue; any other flag loads
            // it at once. Both paths set flag 1 first.
            if (node.flag == 0) {
                deferred = true;
            } else {
                deferred = false;
            }
            // When memory is low, a garbage collection runs before the resource is loaded or
            // queued.
            if (CityLogic.lowMemory) {
                Runtime.getRuntime().gc();
            }
            if (deferred) {
                Vector queue = (Vector) CityLogic.current.slots[4];
                resource.flag = 1;
                queue.addElement(resource);
            } else {
                resource.flag = 1;
                CityLogic.resume(resource);
            }
        }
        // retainResource runs on every path, including cache hits.
        retainResource(id, node);
        return resource;
    }

    /**
     * Keeps the scrolled content (the first child of the viewport in slot 7) placed against the
     * viewport and writes the corrected rectangle back at the end. In wrapping mode (short 5)
     * content that has left one side re-enters from the other; otherwise it is clamped so it
     * covers the viewport.
     */
    private static void clampScroll(Frame node) {
        short[] rect = CityLogic.cloneRect(CityLogic.getBounds(getNodeAt(0, (Frame) node.slots[7])));
        short width = CityLogic.getWidth((Frame) node.slots[7]);
        short height = getFrameHeight((Frame) node.slots[7]);
        if (getShortArray0(5, node) != 0) {
            // wrapping mode: move the content back into view
            while ((short) (rect[0] + rect[2] - 1) <= 0) {
                // Each shift moves the rectangle by the viewport width plus its own width. Content
                // 50 wide at x = -60 (right edge at -11) moves to x = 90, just inside the right
                // side of a 100-wide viewport.
                offsetRect(width + rect[2], 0, rect);
            }
            while (rect[0] >= width) {
                offsetRect(-width - rect[2], 0, rect);
            }
            while ((short) (rect[1] + rect[3] - 1) <= 0) {
                offsetRect(0, height + rect[3], rect);
            }
            while (rect[1] >= height) {
                offsetRect(0, -height - rect[3], rect);
            }
        } else {
            boolean stoppedX;
            if (getVelocity(0, node) == 0) {
                stoppedX = true;
            } else {
                stoppedX = false;
            }
            boolean stoppedY;
            if (getVelocity(1, node) == 0) {
                stoppedY = true;
            } else {
                stoppedY = false;
            }
            // The right edge is pulled in first and the left edge after, so content narrower than
            // the viewport ends at x = 0: 50 wide in 100 first goes to 50, then back to 0. For
            // content 300 wide at x = -250, the right edge at 50 is pulled to 100, giving x =
            // -200.
            if (rect[0] + rect[2] < width) {
                rect[0] = (short) (width - rect[2]);
                if (!stoppedX && getVelocity(0, node) > 0) {
                    stoppedX = false;
                } else {
                    stoppedX = true;
                }
            }
            if (rect[0] > 0) {
                rect[0] = 0;
                if (!stoppedX && getVelocity(0, node) < 0) {
                    stoppedX = false;
                } else {
                    stoppedX = true;
                }
            }
            if (rect[1] + rect[3] < height) {
                rect[1] = (short) (height - rect[3]);
                if (!stoppedY && getVelocity(1, node) > 0) {
                    stoppedY = false;
                } else {
                    stoppedY = true;
                }
            }
            if (rect[1] > 0) {
                rect[1] = 0;
                if (!stoppedY && getVelocity(1, node) < 0) {
                    stoppedY = false;
                } else {
                    stoppedY = true;
                }
            }
            // With getVelocity returning 0, both stopped flags start true and stay true, so this
            // branch calls stopScrolling each time.
            if (stoppedX && stoppedY) {
                stopScrolling(node);
            }
        }
        setRect(rect, getNodeAt(0, (Frame) node.slots[7]));
    }

    /**
     * Moves a list's selection by step (+1 or -1). Free-scrolling lists (not kind 148) scroll to
     * the next focusable item beyond the visible area. Kind 148 moves the selected index, wrapping
     * when short 7 is set and skipping disabled items when short 8 is set; with apply false only
     * int 5[2] changes, with no toggling or events.
     */
    private static void moveSelection(int step, boolean apply, Frame node) {
        if (node.kind != 148) {
            // scrolling list: find the next focusable item beyond the visible area
            int target = -1;
            short[] offset = new short[2];
            Frame[] items = (Frame[]) node.slots[6];
            // computeOffsets gives how far an item lies outside the content view. Going down, the
            // target is the first active item with a positive vertical offset; going up, the last
            // one with a negative offset.
            if (step == 1) {
                for (int i = 0; i < getIntArray5(1, node); i++) {
                    CityLogic.computeOffsets(offset, items[i], true, (Frame) node.slots[9]);
                    if (offset[1] > 0 && CityController.isActive(items[i])) {
                        target = i;
                        break;
                    }
                }
            } else {
                for (int i = getIntArray5(1, node) - 1; i >= 0; i--) {
                    CityLogic.computeOffsets(offset, items[i], false, (Frame) node.slots[9]);
                    if (offset[1] < 0 && CityController.isActive(items[i])) {
                        target = i;
                        break;
                    }
                }
            }
            if (target >= 0) {
                Frame item = items[target];
                // Text items (kinds in the 150 family) scroll by one text line, the font's glyph
                // height plus spacing, rather than bringing the whole item into view.
                if (item instanceof Frame && existsInChain(item.kind, (short) 150)) {
                    Frame2 text = (Frame2) items[target].slots[3];
                    Frame content = (Frame) node.slots[9];
                    int spacing = getFirstValue(text);
                    offsetPosition((short) 0, (short) (step * (text.lineSpacing + spacing)), content);
                } else {
                    Frame content = (Frame) node.slots[9];
                    Frame targetItem = items[target];
                    boolean forward;
                    if (step == 1) {
                        forward = true;
                    } else {
                        forward = false;
                    }
                    CityLogic.scrollIntoView(targetItem, forward, content);
                }
                CityLogic.refresh(node);
                CityLogic.sendEvent(node, -112, 0, node);
            }
            return;
        }
        int current = getIntArray5(2, node);
        int index = current;
        int count = getIntArray5(1, node);
        short wrap = getShortArray0(7, node);
        short skipDisabled = getShortArray0(8, node);
        // Example: four items, current 1, items 2 and 3 disabled, skipping on. Moving +1 tries 2
        // and 3, then 4 wraps to 0. With wrap on, 0 is taken if it is enabled; with wrap off the
        // index goes back to 3, which is disabled, so the stored current 1 is kept.
        do {
            index += step;
            int unwrapped = index;
            if (index < 0) {
                index = count - 1;
            }
            if (index >= count) {
                index = 0;
            }
            if (wrap != 0) {
                if (index == current) {
                    break;
                }
            } else if (index != unwrapped) {
                // no wrapping: stay at the edge
                index = unwrapped - step;
                if (skipDisabled != 0 && getShortArray0(5, ((Frame[]) node.slots[6])[index]) == 0) {
                    index = getIntArray5(2, node);
                }
                break;
            }
        } while (skipDisabled != 0 && getShortArray0(5, ((Frame[]) node.slots[6])[index]) == 0);
        // A call with apply false moves int 5[2] without toggling anything, which is why the
        // applied index kept in int 5[3] is restored before use.
        if (apply) {
            // Attribute 3 is copied into attribute 2 first, so setCurrentIndex sees that value as the
            // current index.
            if (getIntArray5(3, node) != getIntArray5(2, node)) {
                setIntArray5(2, getIntArray5(3, node), node);
            }
            setCurrentIndex(index, true, node);
            CityLogic.sendEvent(node, -112, 0, node);
            return;
        }
        setIntArray5(2, index, node);
    }

    /**
     * Breaks the label's text into lines that fit its width and stores the line starts, line
     * widths, line count and height.
     */
    public static void wrapText(Frame label) {
        short maxWidth = CityLogic.getWidth(label);
        Frame2 font = (Frame2) label.slots[3];

        // Nothing to do when the width is 0 or there is no font.
        if (maxWidth == 0 || font == null) {
            return;
        }

        // Short 1 clear means wrapping is off: the label is one line, as render draws it.
        if (getShortArray0(1, label) == 0) {
            CityLogic.setShort(4, (short) 1, label);
            return;
        }

        // The text frame (slot 4) holds a zero-terminated byte array in slot 0, and the scan stops
        // at the 0.
        Frame text = (Frame) label.slots[4];
        byte[] content = (byte[]) text.slots[0];

        int currentWidth = 0;
        short lastSpacePos = -1;
        short lastHyphenPos = -1;

        int widthAtLastSpace = 0;
        int pendingHyphenWidth = 0;

        short lineCount = 1;
        // Every line break moves the next line's start on by at least one byte, so a text of n
        // bytes breaks at most n times and needs at most n + 1 entries.
        int bufferSize = CityLogic.stringLength(content) + 1;

        short[] lineStarts = new short[bufferSize];
        short[] lineWidths = new short[bufferSize];
        lineStarts[0] = 0;

        short i = 0;

        while (true) {
            byte c = content[i];

            if (c == 0) {
                break;
            }

            // Break points: 13, space and 29; character 31 is a fallback break point.
            if (c == 13 || c == 32 || c == 29) {
                lastSpacePos = i;
                widthAtLastSpace = currentWidth;
            } else if (c == 31) {
                lastHyphenPos = i;
                pendingHyphenWidth = currentWidth;
            }

            // Character 13 always forces a break. A character fits if the width so far plus its
            // width, measured with the third charWidth argument true (the form used for a line's
            // last character), stays within maxWidth. The width kept adds it with that argument
            // false, and the difference for the line's last character is added back when the line
            // ends.
            if (c != 13 && currentWidth + charWidth(c, currentWidth == 0, true, font) <= maxWidth) {
                // The character fits on the current line.
                currentWidth += charWidth(c, currentWidth == 0, false, (Frame2) label.slots[3]);
            } else {
                // The line is full or character 13 was met: end the line.
                byte prevChar = 0;
                // A 31 serves as the break only when the line has no space, 13 or 29 since the
                // last break.
                if (lastSpacePos == -1 && lastHyphenPos != -1) {
                    lastSpacePos = lastHyphenPos;
                    widthAtLastSpace = pendingHyphenWidth;
                }

                if (lastSpacePos == -1) {
                    // No break point: break the word before the current character.
                    lastSpacePos = (short) (i - 1);
                    widthAtLastSpace = currentWidth;
                    prevChar = content[lastSpacePos];
                } else if (lastSpacePos > 0) {
                    prevChar = content[lastSpacePos - 1];
                }

                lastHyphenPos = -1;
                pendingHyphenWidth = 0;

                // Correct the width for the last character of the line.
                widthAtLastSpace += charWidth(prevChar, widthAtLastSpace == 0, true, font)
                        - charWidth(prevChar, widthAtLastSpace == 0, false, font);

                lineWidths[lineCount - 1] = (short) widthAtLastSpace;
                // lineStarts gets one entry per break.
                lineStarts[lineCount++] = (short) (lastSpacePos + 1);

                // With a break point the next line starts after it. Without one lastSpacePos is i
                // - 1, so after the i++ below the character that did not fit starts the next line.
                i = lastSpacePos; // moved on to the next line's start below
                lastSpacePos = -1;
                currentWidth = 0;
            }

            i++;
        }

        // --- The last line ---

        short[] trimmedLineStarts = new short[lineCount + 1];
        short[] trimmedLineWidths = new short[lineCount];

        for (int line = 0; line < lineCount; line++) {
            trimmedLineStarts[line] = lineStarts[line];
            trimmedLineWidths[line] = lineWidths[line];
        }

        // Correct the last line's width for its last character.
        if (i > 0) { // i is the position of the 0 terminator
            byte prevChar = content[i - 1];
            currentWidth += charWidth(prevChar, currentWidth == 0, true, font)
                    - charWidth(prevChar, currentWidth == 0, false, font);
        }

        // The final entry is the end of the text.
        trimmedLineStarts[lineCount] = i;
        trimmedLineWidths[lineCount - 1] = (short) currentWidth;

        // Store the arrays.
        label.slots[5] = trimmedLineStarts;
        label.slots[6] = trimmedLineWidths;

        // Store the line count and the width.
        CityLogic.setShort(4, lineCount, label);
        // Short 5 keeps the width the lines were wrapped for. The height below is (lineCount - 1)
        // * (glyph height + spacing) + glyph height, which is 34 for 3 lines of height 10 with
        // spacing 2.
        CityLogic.setShort(5, maxWidth, label);

        // Height of all the lines.
        CityLogic.setSize(maxWidth,
                (short) ((lineCount - 1) * (getFirstValue(font) + font.lineSpacing) + getFirstValue(font)),
                label);
    }

    /** Sets the labels and commands of the city view's two soft keys to match its state. */
    public static void updateSoftKeys(Frame screen) {
        // Label ids default to 48 and 53; the first matching branch below wins, so the order
        // of these checks sets priority: slots[17], then slots[9], slots[10], isFull of the map,
        // hasChosenType of the map, and last slots[16].
        Frame map = CityLogic.getNext((Frame) screen.slots[14]);
        byte leftLabel = 48;
        byte rightLabel = 53;
        if (screen.slots[17] != null) {
            leftLabel = 52;
            rightLabel = 52;
        } else if (screen.slots[9] != null) {
            leftLabel = 52;
            rightLabel = 51;
        } else if (screen.slots[10] != null) {
            // An enabled pop-up in slot 10 shows label 54 on the left only when the city state is
            // active and blocked (isBlocked); a disabled one shows 52 and 51, like the menu.
            if (CityController.isEnabled((Frame) screen.slots[10])) {
                Frame cityState = getChild2c((Frame) screen.slots[14]);
                if (CityController.isActive(cityState) && isBlocked(cityState))
                    leftLabel = 54;
                else
                    leftLabel = 52;
                rightLabel = 51;
            } else {
                leftLabel = 52;
                rightLabel = 51;
            }
        } else if (CityLogic.isFull(map)) {
            leftLabel = 54;
            if (screen.slots[16] != null)
                rightLabel = 51;
        } else if (CityLogic.hasChosenType(CityLogic.getNext((Frame) screen.slots[14]))) {
            if (CityController.isFlagSet(map))
                leftLabel = 50;
            else
                leftLabel = 52;
            rightLabel = 49;
        } else if (screen.slots[16] != null) {
            leftLabel = 54;
            rightLabel = 51;
        }

        // Labels are archive objects of the view (slot 4). The left one goes to button slot 4 of
        // the bar in slot 12 with command -109, the right one to button slot 3 with command -11.
        CityLogic.setLabelText((Frame) getOrCreateAt(leftLabel, (Frame) screen.slots[4]), (Frame) ((Frame) screen.slots[12]).slots[4]);
        CityLogic.bindCommand(-109, (Frame) ((Frame) screen.slots[12]).slots[4]);
        CityLogic.setLabelText((Frame) getOrCreateAt(rightLabel, (Frame) screen.slots[4]), (Frame) ((Frame) screen.slots[12]).slots[3]);
        CityLogic.bindCommand(-11, (Frame) ((Frame) screen.slots[12]).slots[3]);
    }

    /**
     * Sets the scroll origin (shorts 3 and 4) of the content canvas (slot 9) from the first and
     * last available items, and turns the scroll arrows on when some item is not fully visible.
     * Short 5 picks the vertical axis, and short 6 asks for centring when everything fits.
     */
    public static void updateScroll(Frame screen) {
        if (getIntArray5(1, screen) > 0) {
            Frame firstItem = CityLogic.findFirstAvailable(screen);
            Frame lastItem = CityLogic.findAvailable(screen);

            Frame canvas = (Frame) screen.slots[9];

            // Set when the content does not fit the visible area.
            boolean overflows = false;

            if (getShortArray0(5, screen) != 0) {
                if (getEnd(lastItem) - CityLogic.getY(firstItem) > getFrameHeight(canvas))
                    overflows = true;
            } else {
                if (CityLogic.getRight(lastItem) - getX(firstItem) > CityLogic.getWidth(canvas))
                    overflows = true;
            }

            short startX = getShortArray0(3, canvas);
            short startY = getShortArray0(4, canvas);

            if ((getShortArray0(6, screen) != 0) && !overflows) {
                // Centre the content.
                if (getShortArray0(5, screen) != 0) {
                    // Centring example: canvas 100 high, first item at y 0, last item ending at
                    // 59. startY = -(100 + 0 - 59) / 2 = -20, so the 60-pixel block sits 20 pixels
                    // down.
                    startY = (short) (-(getFrameHeight(canvas) + CityLogic.getY(firstItem) -
                            getEnd(lastItem)) / 2);

                } else {
                    startX = (short) (-(CityLogic.getWidth(canvas) + getX(firstItem) -
                            CityLogic.getRight(lastItem)) / 2);
                }
            } else {
                // When the content overflows or centring is off, the origin is the first item's
                // position.
                if (getShortArray0(5, screen) != 0)
                    startY = CityLogic.getY(firstItem);
                else
                    startX = getX(firstItem);
            }

            CityLogic.setShort(3, startX, canvas);
            CityLogic.setShort(4, startY, canvas);
            setRedrawFlag(true, CityLogic.getCityRoot());
        }

        // The scroll controls in slots[7] and slots[8] are updated only when slots[7] exists, and are
        // disabled when there are no items.
        if (screen.slots[7] != null) {
            boolean enableScroll = false;
            if (getIntArray5(1, screen) > 0) {
                short[] visibleOffsets = new short[2];
                CityLogic.computeOffsets(visibleOffsets, CityLogic.findFirstAvailable(screen), false,
                        (Frame) screen.slots[9]);
                // computeOffsets returns 0 on both axes for an item fully inside the view, and the
                // arrows stay off only when both the first and the last item are.
                boolean atMinBoundA = visibleOffsets[0] == 0;
                boolean atMinBoundB = visibleOffsets[1] == 0;

                CityLogic.computeOffsets(visibleOffsets, CityLogic.findAvailable(screen), true,
                        (Frame) screen.slots[9]);
                boolean atMaxBoundA = visibleOffsets[0] == 0;
                boolean atMaxBoundB = visibleOffsets[1] == 0;
                if (!(atMinBoundA && atMinBoundB && atMaxBoundA && atMaxBoundB))
                    enableScroll = true;

            }
            setActive(enableScroll, (Frame) screen.slots[7]);
            setActive(enableScroll, (Frame) screen.slots[8]);
        }

        CityLogic.refresh(screen);
    }

    /**
     * Plays sound effect effect (0..4) on the audio channel head while sound is on. It picks the
     * source track and sound index, makes that sample the channel's clip through setSound, then
     * plays or resumes the Sound object in CityLogic.sounds. Effects 0..2 use sound index 0 of
     * their track, 3 uses index 1 and 4 index 2.
     */
    public static void playSound(byte effect, boolean stop, Frame head) {
        if (!isSoundOn(head)) {
            return;
        }
        refreshState(head);

        Frame bank = (Frame) head.slots[1];

        byte soundId = -1;
        switch (effect) {
            case 0:
                soundId = 0;
                break;

            case 1:
                soundId = 0;
                break;

            case 2:
                soundId = 0;
                break;

            case 3:
                soundId = 1;
                break;

            case 4:
                soundId = 2;
                break;
        }

        Frame source = null;
        // Ranges pick the source track: effect 0 uses slots[1], effect 1 uses slots[2], effects
        // 2..4 use slots[0]; any other effect leaves the source null and the sound id -1.
        if (effect >= 0 && effect < 1) {
            source = (Frame) ((Frame) bank.slots[1]).slots[1];
        } else if (effect >= 1 && effect < 2) {
            source = (Frame) ((Frame) bank.slots[2]).slots[1];
        } else if (effect >= 2 && effect < 5) {
            source = (Frame) ((Frame) bank.slots[0]).slots[1];
        }
        CityLogic.setSound((Frame2) getOrCreateAt(soundId, source), head);

        Frame2 clip = (Frame2) head.slots[0];

        // A clip that is not paused starts from the beginning; a paused one resumes and is marked
        // running. Both need the settings flag set and a loaded Sound at the clip's slot.
        if (!clip.paused) {
            Frame settings = CityLogic.getAudioSettings(CityLogic.getCityRoot());
            int index = clip.next.soundSlot;
            int loops = clip.looping ? -1 : 1;

            // Nothing is played when the settings flag is 0 or the index has no loaded Sound.
            if (settings.flag == 0 || !hasIndex(index)) {
                return;
            }

            Sound sound = (Sound) CityLogic.sounds.elementAt(index);
            // 0 means repeat forever
            if (loops == -1) {
                loops = 0;
            }
            if (sound != null) {
                sound.play(loops);
            }
        } else {
            Frame settings = CityLogic.getAudioSettings(CityLogic.getCityRoot());
            int index = clip.next.soundSlot;
            if (settings.flag != 0 && hasIndex(index)) {
                Sound sound = (Sound) CityLogic.sounds.elementAt(index);
                if (sound != null) {
                    sound.resume();
                }
            }
            clip.paused = false;
        }
    }

    /**
     * Builds the screen for id under parent. Parents of kind 48, and ids without a case, use
     * CityLogic.createDefault. The cases build frames of fixed kinds (88, 144, 35, 132 and one
     * made with Frame(true, 2)) and fill their ints through initDialog or setAttributes.
     */
    public static Frame createScreen(int id, Frame parent) {
        if (parent.kind == 48) {
            return CityLogic.createDefault(id, parent);
        }

        Frame screen = null;

        switch(id) {
            case -102: // open the browser at the address in the application properties
                CityMIDlet midlet = CityLogic.city;
                // Only platforms 2 and 3 try this, and only when the launch property is exactly
                // "1" and the address property is present. exitApp then saves, frees the sound
                // channel and asks the platform to open the address before closing. Id -102 builds
                // no screen, so it falls through to createDefault.
                if (CityLogic.getPlatform(midlet) == 2 || CityLogic.getPlatform(midlet) == 3) {
                    String wapSite = midlet.getAppProperty("MoreGames-WAP-URI");
                    String launchEnabled = midlet.getAppProperty("Browser-Launch-Enabled");
                    if (launchEnabled != null && launchEnabled.equals("1") && wapSite != null) {
                        try {
                            midlet.openUrlOnExit = true;
                            midlet.exitUrl = wapSite;
                            exitApp(midlet);
                        } catch (Throwable e) {
                            // A failed browser launch is ignored.
                        }
                    }
                }
                break;
            case 9:
                screen = new Frame(88);
                CityLogic.initDialog((byte) 20, 17,
                        -98, -96,
                        10, 11, screen);
                break;
            case 12:
                screen = new Frame(88);
                CityLogic.initDialog((byte) 18, 17,
                        -102, -96,
                        20, 19, screen);
                break;
            case 13:
                screen = new Frame(35);
                CityLogic.setAttributes((byte) 11, 16,
                        55, 54,
                        0, 2, -96, 1, screen);
                break;
            case -5:
                screen = new Frame(144);
                CityLogic.initDialog((byte) 4, 17,
                        -83, -84,
                        16, 17, screen);
                break;
            case -9:
                screen = new Frame(132);
                setIntArray0(1, 11, screen);
                screen.mode = 6;
                break;
            case -21:
                screen = new Frame(true,2);
                setIntArray0(1,14,screen);
                screen.mode=9;
                break;
            case -15:
                screen = new Frame(88);
                CityLogic.initDialog((byte) 13, 17,
                        -95, -96,
                        12, 7, screen);
                break;
            case -16:
                screen = new Frame(88);
                CityLogic.initDialog((byte) 14, 17,
                        -99, -96,
                        13, 9, screen);
                break;
            case -17:
                screen = new Frame(88);
                CityLogic.initDialog((byte) 15, 17,
                        -100, -98,
                        14, 8, screen);
                break;
            case -20:
                screen = new Frame(88);
                CityLogic.initDialog((byte) 21, 17,
                        -114, -96,
                        15, 9, screen);
                break;
            // Id -18 depends on the platform: platform 1 gets the same frame as id 13, the others
            // the same as id 12.
            case -18:
                if (CityLogic.getPlatform(CityLogic.city) == 1) {
                    screen = new Frame(35);
                    CityLogic.setAttributes((byte) 11, 16,
                            55, 54,
                            0, 2, -96, 1, screen);
                } else {
                    screen = new Frame(88);
                    CityLogic.initDialog((byte) 18, 17,
                            -102, -96,
                            20, 19, screen);
                }
                break;
        }
        if (screen == null) {
            screen = CityLogic.createDefault(id, parent);
        }

        return screen;
    }

    /**
     * Fills the unit panel for building type id. It records id as the chosen type (parent slot 6),
     * shows the type's rating and the district's price from computeTotal, picks a description by
     * whether the city state is blocked and by the type's field 4, shows the number in field 5 and
     * an icon frame by the type's group (field 0). It then stores id in parent slot 3 and
     * refreshes the soft keys through action 6.
     */
    public static void showUnit(short id, Frame parent) {
        setChosenType(id, (Frame) parent.slots[6]);
        Frame panel = CityController.getChild2(parent);
        Frame game = getChild16(CityLogic.getCityRoot());
        Frame cityState = getChild2c(game);
        Frame catalogue = CityLogic.getFirst(game);
        resetNode((Frame) panel.slots[19]);

        CityLogic.showRating(id, panel);
        int value = computeTotal(getChild2b(cityState));
        Frame rankLabel = ((Frame[]) panel.slots[26])[0];
        CityLogic.setLabelText(CityLogic.formatThousands(value), rankLabel);

        setActive(true, (Frame) panel.slots[28]);

        // Not blocked: text slot 22 when field 4 is positive, else 23. Blocked: slot 21 when the
        // city state is inactive, else the text whose archive index is field 37 of the type's
        // record.
        if (!isBlocked(cityState)) {
            if ((byte) CityLogic.getEntryValue(id, 4, catalogue) > 0) {
                CityController.setPanelText(new Frame((Frame) panel.slots[22],
                 11), panel);
            } else {
                CityController.setPanelText(new Frame((Frame) panel.slots[23],
                 11), panel);
            }
        } else {
            if (!CityController.isActive(cityState)) {
                CityController.setPanelText(new Frame((Frame) panel.slots[21],
                 11), panel);
            } else {
                setPanelText(new Frame(getDescriptionText(id, catalogue), 11), panel);

            }
        }

        byte stateId = (byte) CityLogic.getEntryValue(id, 0, catalogue);
        int shownNumber = getShownNumber(id, catalogue);

        Frame[] labels = (Frame[]) panel.slots[26];
        Frame numberLabel = labels[3];
        CityLogic.setLabelText(new Frame(shownNumber, 11),
                numberLabel);

        setActive(true, labels[3]);
        setActive(false, labels[2]);
        setActive(false, labels[4]);
        setActive(false, (Frame) panel.slots[20]);

        // Groups 0, 1 and 2 show icon frames 9, 12 and 11; any other group leaves the icon as it
        // was.
        switch (stateId) {
            case 0:
                updateAnimFrame(9, (Frame) panel.slots[13]);
                break;
            case 1:
                updateAnimFrame(12, (Frame) panel.slots[13]);
                break;
            case 2:
                updateAnimFrame(11, (Frame) panel.slots[13]);
                break;
        }

        short[] curId = (short[]) parent.slots[3];
        curId[0] = id;
        runViewAction((byte) 6, (Frame) parent.slots[1]);
    }

    /**
     * Fills a screen area (clipWidth by clipHeight at screenOffsetX/Y) by repeating a tile, after
     * adding the canvas offset (shorts 1 and 2) and clipping to the canvas rectangle (level,
     * state, short 0 as width, mode as height). Each piece is drawn through drawSprite with the
     * canvas flag set, so drawSprite skips its own clipping.
     */
    private static void drawTiles(ImageCell image, short tileWidth,
                                  short tileHeight, short sourceOffsetX, short sourceOffsetY,
                                  short sourceWidth, short sourceHeight, short tilesAcross,
                                  short tilesDown, short screenOffsetX, short screenOffsetY,
                                  short clipWidth, short clipHeight, Frame canvas) {
        if (image == null) {
            return;
        }
        short offX = getShortArray0(1, canvas);
        short offY = getShortArray0(2, canvas);

        short left = (short) (screenOffsetX + offX);
        short top = (short) (screenOffsetY + offY);
        int clipLeft = canvas.level + getShortArray0(0, canvas);
        int right = left + clipWidth;
        int clipTop = canvas.state + canvas.mode;
        int bottom = top + clipHeight;

        // Clip the drawn area to the canvas.
        if (canvas.level > left)
            left = canvas.level;
        if (canvas.state > top)
            top = canvas.state;
        if (clipLeft < right)
            right = clipLeft;
        if (clipTop < bottom)
            bottom = clipTop;
        short visibleWidth = (short) (right - left);
        short visibleHeight = (short) (bottom - top);
        if (visibleWidth > 0) {
            if (visibleHeight <= 0)
                return;

            int startCol = left - offX;
            int endCol = startCol + visibleWidth;
            int startRow = top - offY;
            int endRow = startRow + visibleHeight;

            // --- Rows of tiles ---
            int stepY;
            // Rows are cut at tile boundaries, and columns below are cut the same way.
            for (int y = startRow; y < endRow; y += stepY) {
                // Offset inside the tile.
                int row = (y - screenOffsetY) % tileHeight;
                int cellBottom = endRow - y + row;
                if (tileHeight < cellBottom)
                    cellBottom = tileHeight;
                stepY = cellBottom - row;

                // Inside a tile the sprite's region begins at sourceOffsetY. The shifts skip the
                // part of the tile above the region start, and rowHeight is cut to the region
                // height (tilesDown) and may reach 0.
                int dstShiftY = sourceOffsetY - row;
                if (dstShiftY < 0)
                    dstShiftY = 0;
                int srcShiftY = row - sourceOffsetY;
                if (srcShiftY < 0)
                    srcShiftY = 0;
                int rowLimit = cellBottom - sourceOffsetY;
                if (tilesDown < rowLimit)
                    rowLimit = tilesDown;
                int rowHeight = rowLimit - srcShiftY;
                if (rowHeight < 0)
                    rowHeight = 0;

                // --- Columns of tiles ---
                int stepX;
                // Example with tileWidth 16, screenOffsetX 0 and columns 5..40: the first piece
                // covers 5..15 (step 11), then 16..31, then 32..39 (step 8).
                for (int x = startCol; x < endCol; x += stepX) {
                    int col = (x - screenOffsetX) % tileWidth;
                    int cellRight = endCol - x + col;
                    if (tileWidth < cellRight)
                        cellRight = tileWidth;
                    stepX = cellRight - col;

                    int dstShiftX = sourceOffsetX - col;
                    if (dstShiftX < 0)
                        dstShiftX = 0;
                    int srcShiftX = col - sourceOffsetX;
                    if (srcShiftX < 0)
                        srcShiftX = 0;
                    int colLimit = cellRight - sourceOffsetX;
                    if (tilesAcross < colLimit)
                        colLimit = tilesAcross;
                    int colWidth = colLimit - srcShiftX;
                    if (colWidth < 0)
                        colWidth = 0;

                    // canvas.flag is 1 during every sprite draw of this loop and reset to 0 after
                    // all rows are done.
                    canvas.flag = 1;
                    drawSprite(image, (short) (x + dstShiftX),
                            (short) (y + dstShiftY),
                            (short) (sourceWidth + srcShiftX),
                            (short) (sourceHeight + srcShiftY),
                            (short) colWidth,
                            (short) rowHeight, canvas);
                }
            }
            // The flag is reset only after a non-empty draw; an early return leaves it unchanged.
            canvas.flag = 0;
        }
    }

    /**
     * Creates a unit of type id at cell (x, y) in the district's map and registers it. The kind
     * comes from the entry type list that holds id (172, 111 or 45) and the registry group from
     * the unit's type. The unit is then linked into the map, taking its cells, its five value
     * effects are added to the city totals, and its level bonus to int 1 of the findLeaf frame.
     */
    private static void addUnit(short id, int x, int y,
                                Frame district) {
        Frame map = CityLogic.getNext((Frame) district.slots[2]);
        Frame list = (Frame) map.slots[4];
        Frame unit = null;
        // An id matching none of the three types leaves unit null, and the following unit.level access
        // fails.
        if (CityLogic.hasEntryType(id, (byte) 0, list))
            unit = new Frame(list, id, x, y,
                    172);
        else if (CityLogic.hasEntryType(id, (byte) 1, list))
            unit = new Frame(list, id, x, y,
                    111);
        else if (CityLogic.hasEntryType(id, (byte) 2, list))
            unit = new Frame(list, id, x, y,
                    45);
        // Group 0 for types of entry type 0, 1 for isSet types, 2 for types with a second type; a
        // type matching none stays in group 0.
        int group = 0;

        // The unit goes to the end of its group and the group's count rises, so the group array
        // must have room for it.
        Frame registry = (Frame) map.slots[3];
        if (CityLogic.hasEntryType(unit.level, (byte) 0,
                (Frame) unit.slots[3])) {
            group = 0;
        } else if (isSet(unit)) {
            group = 1;
        } else if (CityLogic.hasSecondType(unit)) {
            group = 2;
        }
        ((Frame[][]) registry.slots[3])[group][((short[]) registry.slots[4])[group]] = unit;
        ((short[]) registry.slots[4])[group]++;

        linkNode(unit, map);
        // Each of the five city totals gets this unit's value effect for its index.
        for (int i = 0; i < 5; i++) {
            Frame counters = CityLogic.findRootOwner(district);

            addToValueTotal((byte) i,
                    getValueEffect((byte) i, unit), counters);
        }
        Frame vals = findLeaf(district);
        int bonus = CityLogic.bonusForLevel(unit);
        setIntArray0(1, CityLogic.getInt(1, vals) + bonus,
                vals);
    }

    /**
     * A citizen's turn: one roll of 1..100, tested against thresholds set by the mood level, may
     * start a route, add 1 to stat 2 of an open group-2 building (and to the mood), and set flags
     * 26 and 28.
     */

    public static void processTurn(Link citizen) {
        setBitFlag(24, true, citizen.flags);

        short roll = CityLogic.randomRange((short) 1, (short) 100);
        byte moodLevel = findLevel(citizen.mood);

        // One roll of 1..100 is tested against each threshold; mood level 2 triggers the event on 20
        // or less, while levels 1 and 0 never do since the roll is at least 1.
        if ((moodLevel == 2 && roll <= 20)
                || (moodLevel == 1 && roll <= 0)
                || (moodLevel == 0 && roll <= 0)) {
            CityLogic.processRoute(citizen);
        }
        if ((moodLevel == 2 && roll <= 30)
                || (moodLevel == 1 && roll <= 80)
                || (moodLevel == 0 && roll <= 100)) {
            Frame buildings = CityLogic.getFirst(getChild2b(getChild2c(getChild16(CityLogic.getCityRoot()))));
            Frame chosen = null;

            int min = -1;
            boolean foundZero = false;

            // The scan starts at a random building and wraps around: with 4 group-2 buildings and
            // start 2 it visits 2, 3, 0, 1. It keeps the open building with the lowest stat 2 and
            // stops at the first one with 0.
            short start = 0;
            if (((short[]) buildings.slots[4])[2] > 0) {
                start = CityLogic.randomRange((short) 0, (short) (((short[]) buildings.slots[4])[2] - 1));
            }
            for (int x = 0; x < ((short[]) buildings.slots[4])[2] && !foundZero; x++) {
                Frame building = ((Frame[][]) buildings.slots[3])[2][(x + start) % ((short[]) buildings.slots[4])[2]];
                int count = CityLogic.getStat(2, building);
                if (CityLogic.isOpen(building) && (-1 == min || count < min)) {
                    chosen = building;
                    min = count;
                    if (count == 0)
                        foundZero = true;
                }
            }
            if (null != chosen)
                setIntArray2(2, CityLogic.getStat(2, chosen) + 1, chosen);

            if (null != chosen) {
                setBitFlag(28, true, citizen.flags);
                CityLogic.adjustValue(1, citizen);
            }
        }
        // Mood level 2 never sets flags 26 and 28 here, level 1 sets them on a roll below 50, level 0
        // on every roll of 1..99.
        if ((moodLevel == 2 && roll < 0)
                || (moodLevel == 1 && roll < 50)
                || (moodLevel == 0 && roll < 100)) {
            setBitFlag(26, true, citizen.flags);
            setBitFlag(28, true, citizen.flags);
        }
    }

    /**
     * Gives a home (an open group-0 building with room) to each citizen that has none but has a
     * work place or flag 25; a citizen that finds none is cancelled and false is returned.
     */

    private static boolean assignTargets(Frame people) {
        boolean allPlaced = true;
        for (int i = 0; i < CityLogic.getInt(3, people); i++) {
            Link citizen = ((Link[]) people.slots[1])[i];
            boolean placed;
            if (null == citizen.home) {
                if (citizen.work != null || testBit(25, citizen.flags)) {
                    Frame buildings = CityLogic.getFirst(getCurrentDistrict());
                    Frame home = null;
                    boolean done = false;

                    // The rotated scan overwrites home with each open building that has room and
                    // stops at the first such building in state 0. A state-0 building with room
                    // anywhere in the order therefore wins, and otherwise the last one with room
                    // is taken.
                    short start = 0;
                    if (((short[]) buildings.slots[4])[0] > 0) {
                        start = CityLogic.randomRange((short) 0, (short)
                                (((short[]) buildings.slots[4])[0] - 1));
                    }
                    for (int x = 0; x < ((short[]) buildings.slots[4])[0] && !done; x++) {
                        Frame building = ((Frame[][]) buildings.slots[3])[0][(x + start) % ((short[]) buildings.slots[4])[0]];
                        byte buildingState = (byte) CityLogic.getState(building);
                        int remaining = 0;

                        if (CityLogic.isOpen(building))
                            remaining = getCapacity(building)
                                    - getCountValue(building);
                        if (remaining > 0) {
                            home = building;
                            if (buildingState == 0)
                                done = true;
                        }
                    }
                    // The home's stat 1, the count getCountValue compares with getCapacity, rises
                    // by one.
                    if (null != home)
                        setIntArray2(1, CityLogic.getStat(1, home) + 1, home);
                    citizen.home = home;
                    if (null == citizen.home) {
                        CityLogic.cancel(citizen);
                        placed = false;
                    } else
                        placed = true;
                } else {
                    placed = true;
                }
            } else {
                placed = true;
            }
            if (!placed)
                allPlaced = false;
        }
        return allPlaced;
    }

    /**
     * Demolishes the unit covering cell (x, y) unless it is already in state 2 or 3 (canAct), and
     * returns whether it did. Residents or workers of units outside group 1 are detached, the
     * unit's value effects and level bonus are taken off, it enters state 2 and its cell flags are
     * set back to true, the value linkNode clears when a unit takes the cells.
     */
    private static boolean demolishAt(int x, int y, Frame frame) {
        Frame unit = findAt(x, y, CityLogic.getNext((Frame) frame.slots[2]));
        if (unit != null && !canAct(unit)) {
            if (getBuildingGroup(unit) != 1) {
                Frame people = (Frame) frame.slots[1];
                removeMatches(unit, getCountValue(unit), people);
            }
            for (int i1 = 0; i1 < 5; i1++) {
                Frame totals = CityLogic.getCityTotals(frame);
                // Removes this unit's value effects from each of the five city totals.
                addToValueTotal((byte) i1, -getValueEffect((byte) i1, unit), totals);
            }
            Frame grid = CityLogic.getNext((Frame) frame.slots[2]);
            // setBuildingState 2 starts stat 0 from the game's day counter. The daily step counts
            // it up and puts the unit in state 3 at 45, after which the district's step removes
            // it.
            setBuildingState((byte) 2, unit);
            for (int i2 = 0; i2 < getFootprintSize(unit); i2++) {
                for (int i3 = 0; i3 < getFootprintSize(unit); i3++) {
                    CityLogic.setCellFlag(CityLogic.getState(unit) - i3, getCellY(unit) - i2, true, grid);
                }
            }
            Frame selection = (Frame) grid.slots[5];
            // If the demolished unit is the current target, the selection is reset to its
            // defaults and cleared.
            if (selection.slots[2] != null && unit == CityLogic.resolveTarget(selection)) {
                setIntArray0(0, getCursorCellX(selection), selection);
                setIntArray0(1, getCursorCellY(selection), selection);
                selection.slots[2] = null;
                selection.mode = 0;
            }
            Frame leaf = findLeaf(frame);
            int delta = -CityLogic.bonusForLevel(unit);
            setIntArray0(1, CityLogic.getInt(1, leaf) + delta, leaf);
            return true;
        }
        return false;
    }

    /**
     * Handles a game command on frame. Kind-48 frames and commands without a case go to
     * CityLogic.handleKey, whose result is returned. The cases here chain to further commands by
     * calling handleCommand again: -114 to -96, and -100 and -98 to -104.
     */
    public static boolean handleCommand(int command, Frame frame) {
        if (frame.kind == 48) {
            return CityLogic.handleKey(command, frame);
        }
        Frame root = CityLogic.getCityRoot();
        Frame game = getChild16(root);
        boolean handled = false;
        switch (command) {
            case -114:
                setActive2(false, selectChild(1, (Frame) ((Frame) CityLogic.getCityRoot().slots[10]).slots[1]));
                releaseChild(game);
                handled = true;
                handleCommand(-96, frame);
                break;
            // -100 and -98 start a new city: mode 1 or 0 goes to the game's flag, the old map and
            // references are released, a fresh map (kind 20) is made and the root child's counters
            // are cleared; mode 0 also sets its ints 1 and 2 to -1.
            case -100:
            case -98:
                int mode;
                if (-100 == command) {
                    mode = 1;
                } else {
                    mode = 0;
                }
                game.flag = (short) mode;
                releaseChild(game);
                game.mode = 0;
                releaseRefs(game);
                Frame map = new Frame((Frame) game.slots[0], true, 20);
                game.slots[1] = map;
                CityLogic.initNode(game);
                Frame rootChild = CityLogic.getRootChild(root);
                setIntArray0(0, 0, rootChild);
                if (mode == 0) {
                    setIntArray0(1, -1, rootChild);
                    setIntArray0(2, -1, rootChild);
                }
                for (int i1 = 0; i1 < ((int[]) rootChild.slots[9]).length; i1++) {
                    ((int[]) rootChild.slots[9])[i1] = 0;
                }
                handled = true;
                handleCommand(-104, frame);
                break;
        }
        // The recursive calls above come back through this test, which returns true for handled
        // commands.
        if (!handled && !CityLogic.handleKey(command, frame)) {
            return false;
        }
        return true;
    }

    /**
     * Lays out a list screen: the buttons in archive entries 3 and 4 get commands from ints 8 and
     * 6, slot 7 is laid out as a strip (setOwner with a kind-23 frame), and the text list is
     * attached. Kind 52 takes its list from archive entry 6 and a new kind-152 frame; other kinds
     * take it from slots 9 and 12.
     */
    public static void layoutPanels(Frame frame) {
        Frame objects = (Frame) frame.slots[4];
        Frame firstButton = (Frame) getOrCreateAt(3, objects);
        Frame secondButton = (Frame) getOrCreateAt(4, objects);
        setCommand((byte) CityLogic.getInt(8, frame), firstButton);
        setCommand((byte) CityLogic.getInt(6, frame), secondButton);
        Frame node = new Frame(23);
        setOwner((Frame) frame.slots[7], node);
        if (frame.kind != 52) {
            Frame source = (Frame) frame.slots[4];
            getOrCreateAt(2, source);
            Frame text = (Frame) getOrCreateAt(CityLogic.getInt(9, frame), source);
            CityLogic.attachList((Frame) frame.slots[9], text, true, (Frame) frame.slots[12]);
        } else {
            Frame source = (Frame) frame.slots[4];
            Frame text = (Frame) getOrCreateAt(CityLogic.getInt(7, frame), source);
            CityLogic.attachList((Frame) getOrCreateAt(6, (Frame) frame.slots[4]), text, false, new Frame(152));
        }
        CityLogic.refresh(frame);
    }

    /**
     * Replaces the frame attached to owner (slot 7). For kinds other than 159, the previous
     * attachment first runs the view action in short 7 and moves its first node back to the y in
     * short 8. A new attachment saves the first-node x and y in shorts 7 and 8 and resets ints
     * 0..2, and a first child wider than the attachment triggers a 1000 ms alert.
     */
    private static void setAttachment(Frame attachment, Frame owner) {
        if (owner.kind == 159) {
            finishDraw(owner);
            owner.slots[7] = attachment;
        } else {
            if (owner.slots[7] != null) {
                runViewAction((byte) getShortArray0(7, owner), owner);
                addItem(getShortArray0(8, owner), owner);
            }
            boolean hadAttachment = owner.slots[7] != null;
            if (hadAttachment || attachment != null) {
                finishDraw(owner);
                owner.slots[7] = attachment;
            }
            if (attachment != null) {
                CityLogic.setShort(7, CityLogic.getFirstNodeX(owner), owner);
                CityLogic.setShort(8, CityLogic.getFirstNodeY(owner), owner);
                CityController.setIntArray0(2, 25, owner);
                CityController.setIntArray0(0, -1, owner);
                CityController.setIntArray0(1, 0, owner);
                boolean fits = CityLogic.getCountFlag(getNodeAt(0, (Frame) owner.slots[7])) <= CityLogic.getWidth((Frame) owner.slots[7]);
                if (!fits) {
                    alertVibrate(1000, owner);
                }
            }
        }
    }

    /**
     * Moves the focus to frame. The five container kinds pass it to an inner widget, first
     * recording the current focus in slot 7 when that is empty. Any other frame resolves to its
     * focus target (resolveTarget), which becomes the root's slot 6, and moveNode tells the frames
     * that lose and gain the focus.
     */
    public static void refreshNode(Frame frame) {
        if (frame.kind == 56 || frame.kind == 62 || frame.kind == 125 || frame.kind == 155 || frame.kind == 164) {
            if (frame.slots[7] == null) {
                Frame current = (Frame) CityLogic.getCityRoot().slots[6];
                frame.slots[7] = current;
            }
            Frame inner;
            switch (frame.kind) {
                case 125:
                    inner = (Frame) frame.slots[13];
                    break;
                case 155:
                    if (getIntArray5(1, (Frame) frame.slots[18]) > 0) {
                        inner = (Frame) frame.slots[18];
                    } else {
                        inner = (Frame) frame.slots[27];
                    }
                    break;
                default:
                    inner = (Frame) frame.slots[11];
                    break;
            }
            refreshNode(inner);
        } else {
            Frame root = CityLogic.getCityRoot();
            Frame target = resolveTarget(frame);
            Frame oldHead = (Frame) root.slots[6];
            root.slots[6] = target;
            // Count the length of the new and the old chain
            Frame link = target;
            int newLength = 0;
            do {
                newLength++;
                link = CityLogic.getParent(link);
            } while (link != null);
            Frame oldLink = oldHead;
            int oldLength = 0;
            do {
                oldLength++;
                oldLink = CityLogic.getParent(oldLink);
            } while (oldLink != null);
            // A new chain one frame deeper than the old gives a difference of 1, so moveNode first
            // steps up the new side alone.
            moveNode(oldHead, target, newLength - oldLength);
        }
    }

    /**
     * The widget that takes the focus for a frame: a list with entries (a pop-up's strip) and a
     * button holding a list (an option row) pass it on to the list's selected item, any other
     * frame takes it itself.
     */
    private static Frame resolveTarget(Frame frame) {
        if (frame.kind == 148 && getIntArray5(1, frame) > 0) {
            return resolveTarget(CityLogic.getItemAt(getIntArray5(2, frame), frame));
        }
        for (Frame child = (Frame) frame.slots[4]; frame.kind == 137 && child != null; child = (Frame) child.slots[1]) {
            if (child.kind == 148) {
                return resolveTarget(CityLogic.getItemAt(getIntArray5(2, child), child));
            }
        }
        return frame;
    }

    /**
     * Returns the registry entry at flat position offset, counted across the three groups in order
     * and wrapping past the last; the group ends in mode and the index in int 1[0]. With no
     * entries at all it returns entry [0][0] of the arrays.
     */
    public static Frame nextCell(int offset, Frame frame) {
        frame.mode = 0;
        setIntArray1(0, 0, frame);
        int total = 0;
        for (int i1 = 0; i1 < 3; i1++) {
            total += ((short[]) frame.slots[4])[(byte) i1];
        }
        if (total > 0) {
            setIntArray1(0, getIntArray1(0, frame) + offset, frame);
            // An offset beyond the total wraps around: with group sizes {3,0,2} and offset 6,
            // groups 0 and 2 use up 5, and the result is cell [0][1].
            while (getIntArray1(0, frame) >= ((short[]) frame.slots[4])[(byte) frame.mode]) {
                // With row lengths {3,0,2} and an offset of 4, row 0 leaves 1 and moves to row 1;
                // row 1 subtracts 0 and moves to row 2, where 1 fits, giving cell [2][1].
                setIntArray1(0, getIntArray1(0, frame) - ((short[]) frame.slots[4])[(byte) frame.mode], frame);
                frame.mode = (byte) ((byte) frame.mode + 1);
                if (3 <= (byte) frame.mode) {
                    frame.mode = 0;
                }
            }
        }
        return ((Frame[][]) frame.slots[3])[(byte) frame.mode][getIntArray1(0, frame)];
    }

    /**
     * Turns off the parts of a widget by kind: kind 68 its copy in slot 8, kinds 93 and 119 pass
     * to slot 1 (93 only while its flag is clear), 124 turns off slot 14, 143 does nothing, and
     * 115 turns slot 15 on. Other kinds turn off slots 3, 5, 7 and 8, which must all hold frames.
     */
    public static void deactivate(Frame frame) {
        switch (frame.kind) {
        case 68:
            if (frame.slots[8] != null) {
                setActive(false, (Frame) frame.slots[8]);
            }
            break;
        case 93:
            if (frame.flag == 0) {
                deactivate((Frame) frame.slots[1]);
            }
            break;
        case 115:
            if (frame.slots[15] != null) {
                setActive(true, (Frame) frame.slots[15]);
            }
            break;
        case 119:
            deactivate((Frame) frame.slots[1]);
            break;
        case 124:
            setActive(false, (Frame) frame.slots[14]);
            break;
        case 143:
            break;
        default:
            setActive(false, (Frame) frame.slots[3]);
            setActive(false, (Frame) frame.slots[5]);
            setActive(false, (Frame) frame.slots[7]);
            setActive(false, (Frame) frame.slots[8]);
        }
    }

    /**
     * Capacity of a frame: for kind 65 the length of its short array, for kind 11 the length of
     * its byte buffer. For buildings it is a base from field 2 of the type's record plus a penalty
     * from the type's attribute (field 4) against the leader level (mode of the findLeaf frame),
     * the penalty multiplied by 20 for types of entry type 1, and the result at least 1.
     */
    public static int getCapacity(Frame frame) {
        int capacity = 0;
        switch (frame.kind) {
        case 65:
            capacity = (short[]) frame.slots[1] == null ? 0 : ((short[]) frame.slots[1]).length;
            break;
        case 11:
            capacity = ((byte[]) frame.slots[0]).length;
            break;
        default:
            Frame catalogue = (Frame) frame.slots[3];
            short level = frame.level;
            int base = getBaseCapacity(level, catalogue);
            byte attribute = (byte) CityLogic.getEntryValue(level, 4, catalogue);
            byte leaderLevel = (byte) findLeaf(getChild2c(getChild16(CityLogic.getCityRoot()))).mode;
            // The penalty is the shortfall between level and attribute, clamped at zero or below:
            // attribute 3 with level 1 gives -2, with level 5 gives 0; attribute -2 with level 0
            // gives -2. A base of 30 with -2 for an entry-type-1 type gives 30 - 40, which is
            // raised to 1.
            switch (attribute) {
                case -3:
                case -2:
                    if ((capacity = attribute - leaderLevel) > 0) {
                        capacity = 0;
                    }
                    break;
                case -1:
                    if ((capacity = attribute - leaderLevel + 1) > 0) {
                        capacity = 0;
                    }
                    break;
                case 1:
                    if ((capacity = leaderLevel - attribute + 1) > 0) {
                        capacity = 0;
                    }
                    break;
                case 2:
                case 3:
                    if ((capacity = leaderLevel - attribute) > 0) {
                        capacity = 0;
                    }
                    break;
                default:
                    capacity = 0;
                    break;
            }
            if (CityLogic.hasEntryType(level, (byte) 1, catalogue)) {
                capacity *= 20;
            }
            capacity += base;
            if (capacity < 1) {
                capacity = 1;
            }
        }
        return capacity;
    }

    private static void linkNode(Frame node, Frame map) {
        // Covers a square of getFootprintSize by getFootprintSize cells that extends toward lower x and y
        // from the node's cell; any node already in that square is moved to the pool and unlinked
        // before the new one is inserted.
        for (int i1 = 0; i1 < getFootprintSize(node); i1++) {
            for (int i2 = 0; i2 < getFootprintSize(node); i2++) {
                Frame occupant = findAt(CityLogic.getState(node) - i1, getCellY(node) - i2, map);
                if (occupant != null) {
                    CityLogic.removeEntry(occupant, (Frame) map.slots[3]);
                    unlinkSelf(occupant);
                }
            }
        }
        // Insert the node into the chain, ordered by its order key
        Frame prev;
        // prev starts at the chain head in slot 6; slot 0 points to the next node and slot 1 to
        // the previous one.
        Frame next = (Frame) (prev = (Frame) map.slots[6]).slots[0];
        int order = CityLogic.cellIndex(node);
        for (; next != null && order >= CityLogic.cellIndex(next); next = (Frame) next.slots[0]) {
            prev = next;
        }
        prev.slots[0] = node;
        node.slots[1] = prev;
        if (next != null) {
            next.slots[1] = node;
            node.slots[0] = next;
        }
        // Cell flags are cleared only for nodes that are not in state 2; demolishAt puts a node
        // into state 2 and then sets the flags back.
        if ((byte) node.state != 2) {
            for (int i3 = 0; i3 < getFootprintSize(node); i3++) {
                for (int i4 = 0; i4 < getFootprintSize(node); i4++) {
                    CityLogic.setCellFlag(CityLogic.getState(node) - i4, getCellY(node) - i3, false, map);
                }
            }
        }
        map.flag = 1;
    }

    /**
     * Returns bounded value term: entry term of the slots[3] int array plus a 16.16 fixed-point
     * product with entry term of slots[2], clamped below at min and above at max. Term 0 is scaled
     * by slots[3][0] and capped at 500; term 1 by int 3 times 200, within plus or minus 100 times
     * term 0; other terms by int 3, up to term 0.
     */
    public static int computeBound(byte term, Frame frame) {
        int min;
        int delta;
        int max;
        if (term == 0) {
            // Example: slots[2][0] = 32768 (one half) and slots[3][0] = 200 give delta 100, so
            // term 0 is 300.
            delta = ((int[]) frame.slots[2])[term] * ((int[]) frame.slots[3])[0] >> 16;
            min = 0;
            max = 500;
        } else if (term == 1) {
            delta = ((int[]) frame.slots[2])[term] * (CityLogic.getInt(3, frame) * 200) >> 16;
            min = -100 * computeBound((byte) 0, frame);
            max = 100 * computeBound((byte) 0, frame);
        } else {
            delta = ((int[]) frame.slots[2])[term] * CityLogic.getInt(3, frame) >> 16;
            min = 0;
            max = computeBound((byte) 0, frame);
        }
        // Clamps the base plus the delta from below at min; the cap max is applied after that, so
        // the cap wins if the two ranges cross.
        int bound = (((int[]) frame.slots[3])[term] + delta >= min ? ((int[]) frame.slots[3])[term] + delta : min);
        if (max < bound) {
            bound = max;
        }
        return bound;
    }

    /**
     * Draws the part of the image at (srcX, srcY), width by height, at (x, y) plus the canvas
     * offset. Unless canvas.flag says the caller has already clipped, the area is cut to the
     * canvas rectangle. The Graphics clip then confines drawImage, which places the whole image so
     * the source point lands on the screen point: screen x 50 with srcX 16 draws the image at 34.
     * Anchor 20 is TOP | LEFT.
     */
    private static void drawSprite(ImageCell sprite, short x, short y, short srcX, short srcY, short width, short height, Frame frame) {
        // Art the archive does not hold (a null image) draws nothing.
        if (sprite == null) {
            return;
        }
        short screenX = (short) (x + getShortArray0(1, frame));
        short screenY = (short) (y + getShortArray0(2, frame));
        short clipX = screenX;
        short clipY = screenY;
        short clipWidth = width;
        short clipHeight = height;
        if (frame.flag == 0) {
            short level = frame.level;
            short state = frame.state;
            int clipRight = level + getShortArray0(0, frame);
            int right = screenX + width;
            int clipBottom = state + frame.mode;
            int bottom = screenY + height;
            if (level > screenX) {
                clipX = level;
            }
            if (state > screenY) {
                clipY = state;
            }
            if (clipRight < right) {
                right = clipRight;
            }
            if (clipBottom < bottom) {
                bottom = clipBottom;
            }
            clipWidth = (short) (right - clipX);
            clipHeight = (short) (bottom - clipY);
        }
        if (clipWidth > 0) {
            if (clipHeight <= 0) {
                return;
            }
            Image image = sprite.image;
            clipGraphics(clipX, clipY, clipWidth, clipHeight, frame);
            ((Graphics) frame.slots[2]).drawImage(image, clipX - (srcX + (clipX - screenX)), clipY - (srcY + (clipY - screenY)), 20);
        }
    }

    /**
     * Whether a frame, or the child its kind delegates to, reports activity: kind 113 when slot 1
     * is set, a loader (116) while its flag is neither 0 nor 6, and kinds 20, 102, 118 and the
     * rest through slots 8, 1, 3 and 4. loadResource does not start loading a resource for which
     * this is true.
     */
    public static boolean hasActiveChild(Frame frame) {
        switch (frame.kind) {
        case 20:
            if (frame.slots[8] != null && hasActiveChild((Frame) frame.slots[8])) {
                return true;
            }
            break;
        case 102:
            if (frame.slots[1] != null && hasActiveChild((Frame) frame.slots[1])) {
                return true;
            }
            break;
        case 113:
            if (frame.slots[1] != null) {
                return true;
            }
            break;
        case 116:
            if ((byte) frame.flag != 6 && (byte) frame.flag != 0) {
                return true;
            }
            break;
        case 118:
            if (frame.slots[3] != null && hasActiveChild((Frame) frame.slots[3])) {
                return true;
            }
            break;
        default:
            if (frame.slots[4] != null && hasActiveChild((Frame) frame.slots[4])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one byte from frame by kind. Kinds 16 and 89 read an in-memory buffer (slot 1) at a
     * cursor held in int 2 or int 1, and kind 116 delegates to slot 2. Any other kind is a chunked
     * stream: when int 2 reaches the chunk length in int 4, the stream (slot 3) is closed and
     * chunk int 0 + 1 is opened through CityLogic.loadResource.
     */
    public static byte readByte(Frame frame) {
        byte value = 0;
        switch (frame.kind) {
        case 16: {
            byte[] buffer = (byte[]) frame.slots[1];
            int offset = CityLogic.getInt(2, frame);
            setIntArray0(2, offset + 1, frame);
            value = buffer[offset];
            break;
        }
        case 89: {
            byte[] buffer = (byte[]) frame.slots[1];
            int offset = CityLogic.getInt(1, frame);
            setIntArray0(1, offset + 1, frame);
            value = buffer[offset];
            break;
        }
        case 116:
            value = readByte((Frame) frame.slots[2]);
            break;
        default:
            if (CityLogic.getInt(2, frame) >= CityLogic.getInt(4, frame)) {
                closeStream(frame);
                setIntArray0(0, CityLogic.getInt(0, frame) + 1, frame);
                CityLogic.loadResource(CityLogic.getInt(0, frame), frame);
            }
            byte[] buffer = (byte[]) frame.slots[1];
            // Retry until one byte is read; end of stream ends the attempt
            try {
                int length;
                while ((length = ((InputStream) frame.slots[3]).read(buffer, 0, 1)) < 1) {
                    if (length < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception exception) {
            }
            setIntArray0(2, CityLogic.getInt(2, frame) + 1, frame);
            value = buffer[0];
        }
        return value;
    }

    /**
     * Called when a frame is taken down. Kind 123 runs command -97 on slot 14, and the city view
     * deactivates its bars, turns off slot 18 and refreshes slot 13. Kinds 127 and 54 also
     * deactivate slot 7 when present, the listed kinds do nothing, and the rest deactivate the
     * root child.
     */
    public static void disposeNode(Frame frame) {
        switch (frame.kind) {
        case 123:
            handleCommand(-97, (Frame) frame.slots[14]);
            break;
        case 37:
        case 78:
        case 82:
        case 97:
        case 142:
        case 147:
            break;
        case 127:
            deactivate((Frame) frame.slots[12]);
            deactivate((Frame) frame.slots[11]);
            setActive(false, (Frame) frame.slots[18]);
            CityLogic.refresh((Frame) frame.slots[13]);
            if (frame.slots[7] != null) {
                deactivate((Frame) frame.slots[7]);
            }
            break;
        case 54:
            if (frame.slots[7] != null) {
                deactivate((Frame) frame.slots[7]);
            }
            break;
        default:
            deactivate(CityLogic.getRootChild(CityLogic.getCityRoot()));
        }
    }

    /**
     * Saves the city for a kind-123 frame when the root's slot 10 has a primary value of 1 and its
     * file has a non-zero one. The item in slot 22 is encoded into child 0 of the file,
     * applySelection runs on the game, and when any writer has received bytes (the flags
     * hasAnyNonzero reads) a new kind-89 writer goes to file slot 3 and the save file is written.
     */
    public static void saveGame(Frame frame) {
        if (frame.kind == 123) {
            if (CityLogic.getPrimaryValue((Frame) CityLogic.getCityRoot().slots[10]) == 1) {
                Frame file = (Frame) ((Frame) frame.slots[10]).slots[1];
                if (CityLogic.getPrimaryValue(file) != 0) {
                    Frame item = getChild22(frame);
                    encodeState(selectChild(0, file), item);
                    CityLogic.applySelection(getChild16(frame));
                    // With any non-zero state, a new writer of kind 89 is set up with its counters
                    // at 4; otherwise only counter 2 is set to 3.
                    if (hasAnyNonzero(file)) {
                        setIntArray0(2, 4, file);
                        setIntArray0(1, 4, file);
                        Frame writer = new Frame((Frame) file.slots[4], (byte) 1, CityLogic.computeSize(file), 89);
                        file.slots[3] = writer;
                        CityLogic.writeSaveFile(0, 0, (Frame) file.slots[1]);
                    } else {
                        setIntArray0(2, 3, file);
                    }
                }
            }
        }
    }

    /**
     * On platform 0, the list item with command -18 in slot 7 is turned off and moved to the end
     * of the list, the later items moving up one. The list's state is then set from int 0 of frame
     * through CityLogic.setActive.
     */
    public static void releaseNode(Frame frame) {
        if (CityLogic.getPlatform(CityLogic.city) == 0) {
            Frame list = (Frame) frame.slots[7];
            int count = getIntArray5(1, list);
            int found = -1;
            for (int i3 = 0; i3 < count; i3++) {
                if ((byte) getShortArray0(8, CityLogic.getItemAt(i3, list)) == -18) {
                    found = i3;
                    break;
                }
            }
            int length = getIntArray5(1, list);
            Frame child = CityLogic.getItemAt(found, list);
            CityLogic.setActiveState(false, child);
            setActive(false, child);
            // Move the found child to the end of the list
            for (; found < length - 1; found++) {
                CityLogic.setChild(found, CityLogic.getItemAt(found + 1, list), list);
            }
            CityLogic.setChild(length - 1, child, list);
        }
        short selectionState = (short) CityLogic.getInt(0, frame);
        CityLogic.setActive((Frame) frame.slots[7], 0, 7, selectionState != 0);
        CityLogic.refresh(frame);
    }

    /**
     * Turns a widget on or off (flag 1 or 0). Kind 69 also attaches its screen (archive entry 0)
     * to the city root or detaches it, and kind 115 passes to slot 14. Other kinds act only on a
     * change, then mark the root with setActive2(true).
     */
    public static void setActive(boolean state, Frame frame) {
        switch (frame.kind) {
        case 69:
            Frame screen = (Frame) getOrCreateAt(0, (Frame) ((Frame) frame.slots[0]).slots[1]);
            if (state) {
                updateChain(CityLogic.getCityRoot(), screen);
            } else {
                updateChain(null, screen);
            }
            frame.flag = (short) (state ? 1 : 0);
            break;
        case 115:
            setActive(state, (Frame) frame.slots[14]);
            break;
        default:
            if (frame.flag != (state ? 1 : 0)) {
                frame.flag = (short) (state ? 1 : 0);
                if (frame.kind == 150 && isActive(frame) && getShortArray0(1, frame) != 0) {
                    setActive2(true, CityLogic.getCityRoot());
                }
                setActive2(true, CityLogic.getCityRoot());
            }
            break;
        }
    }

    /**
     * Draws count bytes of the text from start (a negative count draws to the terminator, 0 draws
     * nothing) at (x, y) in the font, one sprite per glyph. Bytes 10, 13, 29 and 31 and bytes
     * missing from the range map (index 255) draw nothing.
     */
    private static void drawText(Frame canvas, Frame text, short x, short y, int start, int count, Frame2 font) {
        Frame2 rangeMap = font.linked;
        Table glyphs = font.table;
        int remaining = count;
        if (count != 0) {
            if (count < 0) {
                remaining = CityLogic.stringLength((byte[]) text.slots[0]) - start;
            }
            int pos = start;
            boolean first = true;
            do {
                int at = pos;
                pos++;
                byte ch = ((byte[]) text.slots[0])[at];
                // Line breaks and control bytes are not drawn
                if (ch != 10 && ch != 13 && ch != 31 && ch != 29) {
                    int glyph = CityLogic.lookupIndex(ch, rangeMap);
                    if (glyph != 255) {
                        // The first glyph is moved left by its offset (value 4) so the line starts
                        // at x, and each glyph then advances the pen by its width (value 6) plus
                        // offset. A first glyph at x 10 with offset 1 and width 6 is drawn at 9,
                        // and the next pen position is 16.
                        short penX = x;
                        short[] values = glyphs.values;
                        int glyphBase = glyph << 3;
                        if (first) {
                            penX = (short) (x - values[glyphBase + 4]);
                        }
                        drawSprite(glyph, canvas, penX, y, values[glyphBase + 6], values[glyphBase + 7], false, false, glyphs);
                        x = (short) (penX + values[glyphBase + 6] + values[glyphBase + 4]);
                        first = false;
                    }
                }
            } while (--remaining != 0);
        }
    }

    /**
     * Loads an int table once. A kind-131 source over slot 1 goes into slot 0, two header ints are
     * skipped, then a short count n and n ints fill an array of n + 1 in slot 2, whose last
     * element stays 0.
     */
    public static void initTable(Frame frame) {
        if (frame.slots[0] != null) {
            return;
        }
        Frame source = new Frame((Frame) frame.slots[1], 131);
        frame.slots[0] = source;
        Frame reader = new Frame(116);
        reader.slots[2] = frame.slots[0];
        readInt(reader);
        readInt(reader);
        short count = CityLogic.readShort(reader);
        frame.slots[2] = new int[count + 1];
        for (int i1 = 0; i1 < count; i1++) {
            int value = readInt(reader);
            ((int[]) frame.slots[2])[i1] = value;
        }
    }

    /**
     * Places the four cells of a title row over its bounds (slot 1). With mode set, a bar 22 high
     * inset 12 on each side; with flag set, an icon 29 by 11 centred at the bottom; cells 2 and 3
     * share the content rectangle. Width 128 and height 100 with both set give bar (12, 0, 104,
     * 22), icon (49, 89, 29, 11) and content from y 11, 84 high.
     */
    public static void layoutCells(Frame frame) {
        Frame bounds = (Frame) frame.slots[1];
        short width = CityLogic.getWidth(bounds);
        short height = getFrameHeight(bounds);
        int barX = 0;
        short barWidth = 0;
        int barHeight = 0;
        if (frame.mode != 0) {
            CityLogic.setSize(width, height, bounds);
            barX = 12;
            barWidth = (short) (width - 24);
            barHeight = 22;
        }
        int iconWidth = 0;
        int iconHeight = 0;
        short iconX = 0;
        short iconY = 0;
        if (frame.flag != 0) {
            iconWidth = 29;
            iconHeight = 11;
            iconX = (short) ((width - 29) / 2);
            iconY = (short) (height - 11);
        }
        short contentY = (short) (barHeight / 2);
        short contentHeight = (short) (height - (barHeight + iconHeight) / 2);
        CityLogic.setRect((short) barX, (short) 0, barWidth, (short) barHeight, ((Frame[]) frame.slots[2])[0]);
        CityLogic.setRect(iconX, iconY, (short) iconWidth, (short) iconHeight, ((Frame[]) frame.slots[2])[1]);
        CityLogic.setRect((short) 0, contentY, width, contentHeight, ((Frame[]) frame.slots[2])[3]);
        CityLogic.setRect((short) 0, contentY, width, contentHeight, ((Frame[]) frame.slots[2])[2]);
    }

    /**
     * Drops a frame's attachment (slot 6, through setAttachment), linked frame (slot 5) and list
     * children (slot 4), detaching each from its parent and setting the list's count to 0.
     */
    public static void clearRefs(Frame frame) {
        if (frame.slots[6] != null) {
            setAttachment(null, (Frame) frame.slots[6]);
            frame.slots[6] = null;
        }
        if (frame.slots[5] != null) {
            updateChain(null, (Frame) frame.slots[5]);
            frame.slots[5] = null;
        }
        if (frame.slots[4] != null) {
            for (int i1 = 0; i1 < getIntArray5(1, (Frame) frame.slots[4]); i1++) {
                updateChain(null, CityLogic.getItemAt(i1, (Frame) frame.slots[4]));
            }
            setIntArray5(1, 0, (Frame) frame.slots[4]);
            frame.slots[4] = null;
        }
    }

    /**
     * Kind 62: buttons 0..2 are on when short 5 is clear and 4..6 when it is set, and button 6
     * also needs short 6; button 3 is left as it is. Other kinds, when their flag is set,
     * deactivate slot 1, clear the flag and release slot 2.
     */
    public static void updateButtons(Frame frame) {
        if (frame.kind != 62) {
            if (frame.flag != 0) {
                deactivate((Frame) frame.slots[1]);
                frame.flag = 0;
                CityController.release((Frame) frame.slots[2]);
            }
        } else {
            for (int i1 = 0; i1 <= 2; i1++) {
                Frame button = ((Frame[]) frame.slots[12])[i1];
                boolean enabled = getShortArray0(5, frame) == 0;
                setActive(enabled, button);
            }
            for (int i2 = 4; i2 <= 6; i2++) {
                Frame button = ((Frame[]) frame.slots[12])[i2];
                setActive(getShortArray0(5, frame) != 0, button);
            }
            Frame button = ((Frame[]) frame.slots[12])[6];
            boolean enabled = getShortArray0(5, frame) != 0 && getShortArray0(6, frame) != 0;
            setActive(enabled, button);
        }
    }

    /**
     * Releases what a frame references. Kind 140 releases its slot 1. Others release slots 5, 3
     * and 1 when slot 2 is present, and slot 2 itself only when the flag is set; the entry in slot
     * 4 is then removed and slot 2 and mode are cleared.
     */
    public static void releaseRefs(Frame frame) {
        if (frame.kind == 140) {
            if (frame.slots[1] != null) {
                release((Frame) frame.slots[1]);
                frame.slots[1] = null;
            }
        } else {
            if (frame.slots[2] != null) {
                release((Frame) frame.slots[5]);
                release((Frame) frame.slots[3]);
                release((Frame) frame.slots[1]);
                if (frame.flag != 0) {
                    release((Frame) frame.slots[2]);
                    frame.slots[2] = null;
                }
            }
            CityLogic.removeEntry((Frame) frame.slots[4]);
            frame.slots[2] = null;
            frame.mode = 0;
        }
    }

    /**
     * Reads a font: its range map (type 4), its glyph table (type 12, sharing the range map's
     * values) and a flags byte. The first time only (counts[2] of 0) it builds the byte-to-glyph
     * index in counts from 3 onward, with the lowest code in counts[1], the span in counts[2], and
     * -1 for codes in the span that have no glyph.
     */
    private static void buildLookupTable(Frame stream, Frame2 font) {
        font.linked = (Frame2) readValue((byte) 4, false, false, stream);
        font.table = (Table) readValue((byte) 12, true, false, stream);
        font.flags = readByte(stream);
        font.table.values = font.linked.values;

        short[] table = font.table.values;
        int numEntries = font.table.values.length / 8;

        Frame2 rangeMap = font.linked;
        if (rangeMap.counts[2] == 0) {
            // The code of each 8-short entry is the low byte of value 7, and the first and last
            // entries give the range, so entries must come in rising code order. Codes 32..90 give
            // counts[1] = 32 and counts[2] = 59, and code 65 is found at counts[3 + 33].
            int minColumn = table[7] & 0xFF;
            int maxColumn = table[((numEntries - 1) * 8) + 7] & 0xFF;
            short[] counts = rangeMap.counts;
            
            for (int col = minColumn; col <= maxColumn; col++) {
                counts[3 + col - minColumn] = -1;
            }

            for (int i = 0; i < numEntries; i++) {
                int column = table[(i * 8) + 7] & 0xFF;
                counts[3 + column - minColumn] = (short) i;
            }

            counts[1] = (short) minColumn;
            counts[2] = (short) (maxColumn - minColumn + 1);
        }
    }
    /**
     * Refreshes the options screen: selector 2 shows sound (on = 1) with command -82 and selector
     * 3 vibration with -92, both with their arrows off. The settings' sample is released, then the
     * list in slot 7 is laid out with mapped short 0 and the value refreshed.
     */
    public static void refreshStatus(Frame state) {
        Frame statusA = getChild22(CityLogic.getCityRoot());
        Frame statusB = CityLogic.getAudioSettings(CityLogic.getCityRoot());
        
        Frame firstSelector = (Frame) getOrCreateAt(2, (Frame) state.slots[4]);
        boolean statusInA = isSoundOn(statusA);
        initSelector(firstSelector, statusInA ? 1 : 0, -82, false);
        releaseSound(statusB);
        
        Frame secondSelector = (Frame) getOrCreateAt(3, (Frame) state.slots[4]);
        boolean statusInB = isVibrationOn(statusA);
        initSelector(secondSelector, statusInB ? 1 : 0, -92, false);
        
        CityLogic.requestRedraw();
        boolean option = CityLogic.getMappedShort(0, state) != 0;
        Frame list = (Frame) state.slots[7];
        CityLogic.layoutList(list, 0, 14, option);
        CityLogic.refreshValue(state);
    }
    /**
     * Price of a unit. For the registry (kind 158) it is field 3 of the chosen type; with the flag
     * set, 30% of the price of the type in state.state is taken off, floored at 0, so 1000 and 500
     * give 850. Any other frame scales its parent's total (slot 0) by the level-0 rate of the city
     * totals in percent: 850 at 110 gives 935.
     */
    public static int computeTotal(Frame state) {
        int kind = state.kind;
        if (kind != 158) {
            Frame rates = CityLogic.getCityTotals(state);
            int parentTotal = computeTotal((Frame) state.slots[0]);
            int rate = CityLogic.lookupLevel((byte) 0, rates);
            return parentTotal * rate / 100;
        } else {
            Frame catalogue = CityLogic.getFirst(getChild16(CityLogic.getCityRoot()));
            int subtotal = CityLogic.getEntryValue(getShortArray0(0, state), 3, catalogue);
            int offsetTotal;
            
            if (isFlagSet(state)) {
                int offset = CityLogic.getEntryValue(state.state, 3, catalogue);
                offsetTotal = subtotal - offset * 30 / 100;
                
                return offsetTotal > 0 ? offsetTotal : 0;
            }
            
            return subtotal;
        }
    }
    /**
     * Switches item newItemIndex of a selector on or off; int 5[1] holds the active item and index
     * 0 does nothing. Turning off the active item clears it and sends -122. Turning on while
     * another is active first turns that one off, then turns the new one on unless short 8 is set.
     * Turning on from none records the item, sets int 5[0] to the maximum and sends -121, then
     * -120, with CityLogic.mapKey of the item as argument.
     */
    public static boolean toggleItem(int newItemIndex, boolean turnOff, Frame state) {
        if (newItemIndex == 0) {
            return false;
        }
        
        int newItemCost = CityLogic.mapKey(newItemIndex, state);
        int activeItemIndex = getIntArray5(1, state);
        Frame listener = (Frame) state.slots[6];
        
        if (turnOff) {
            if (activeItemIndex == newItemIndex) {
                setIntArray5(1, 0, state);
                CityLogic.sendEvent(listener, -122, newItemCost, listener);
                return true;
            }
            
            // Turning off an item that is not active turns the active one off when short 8 is set.
            if (getShortArray0(8, state) != 0) {
                toggleItem(activeItemIndex, true, state);
            }
            return true;
        }
        
        if (activeItemIndex != 0) {
            toggleItem(activeItemIndex, true, state);
            
            if (getShortArray0(8, state) == 0) {
                toggleItem(newItemIndex, false, state);
            }
            return true;
        }

        setIntArray5(1, newItemIndex, state);
        setIntArray5(0, Integer.MAX_VALUE, state);
        CityLogic.sendEvent(listener, -121, newItemCost, listener);
        
        Frame current = (Frame) state.slots[6];
        
        // -120 follows only while slot 6 still holds the same listener after -121 has been
        // handled.
        if (current == listener) {
            CityLogic.sendEvent(listener, -120, newItemCost, listener);
        }
        return true;
    }
    /**
     * Climbs the slot-1 parents to the kind-42 row and, when its first cell is a kind-28 list with
     * items, rebuilds the scroll region of the selected item's first grandchild.
     */
    public static void resetNode(Frame state) {
        if (state.kind != 42) {
            Frame parent = (Frame) state.slots[1];
            resetNode(parent);
        } else {
            Frame itemData = ((Frame[]) state.slots[0])[0];
            
            if (itemData.kind != 28) {
                return;
            }
            
            if (itemData.slots[4] != null) {
                int selectedIndex = getIntArray5(2, (Frame) itemData.slots[4]);
                Frame selectedItem = CityLogic.getItemAt(selectedIndex, (Frame) itemData.slots[4]);

                Frame region = getNodeAt(0, getNodeAt(0, selectedItem));
                
                rebuildRegion(region, itemData);
            }
        }
    }
    /**
     * Collapses or expands the status panel (kind 115) when its state changes: its bar becomes 17
     * or 44 high with the bottom edge kept, so collapsing a 44-high bar at y 100 moves it to y
     * 127. Short 5 of the panel and short 1 of the bar record the state. Other kinds pass to their
     * parent (slot 1), deactivate themselves and refresh slot 2.
     */
    public static void setCollapsed(boolean collapsed, Frame state) {
        switch (state.kind) {
            case 115:
                if ((collapsed ? 1 : 0) != getShortArray0(5, state)) {
                    Frame bar = CityLogic.getParent(((Frame[]) state.slots[7])[0]);

                    CityLogic.setShort(5, (short) (collapsed ? 1 : 0), state);
                    
                    short left = getX(bar);
                    short viewTop = CityLogic.getY(bar);
                    short viewWidth = CityLogic.getWidth(bar);
                    short oldHeight = getFrameHeight(bar);
                    int newHeight = collapsed ? 17 : 44;
                    
                    CityLogic.setSize(viewWidth, (short) newHeight, bar);
                    
                    int newTop = viewTop + oldHeight - newHeight;
                    setPosition(left, (short) newTop, bar);
                    
                    CityLogic.setShort(1, (short) (collapsed ? 1 : 0), bar);
                }
                break;
                
            default:
                Frame parentFrame = (Frame) state.slots[1];
                setCollapsed(collapsed, parentFrame);
                deactivate(state);
                CityLogic.refresh((Frame) state.slots[2]);
                
                if (!collapsed) {
                    // Expanding also writes 30000 into int slot 1 of this node.
                    setIntArray0(1, 30000, state);
                }
                break;
        }
    }
    /**
     * Reads one big-endian int from the frame's source; kind 89 reads from an in-memory buffer at
     * a stored offset, kind 116 delegates to its inner source, and any other kind fills the first
     * four bytes of its scratch buffer via CityLogic.readStream.
     */
    public static int readIntFromBytes(Frame stream) {
        switch (stream.kind) {
            case 89: {
                byte[] data = (byte[]) stream.slots[1];
                int offset = CityLogic.getInt(1, stream);
                
                byte b1 = data[offset];
                byte b2 = data[offset + 1];
                byte b3 = data[offset + 2];
                byte b4 = data[offset + 3];
                
                // Bytes 00 00 01 2C give 300; each byte is masked so a byte above 127 does not
                // spread its sign.
                int result = (b1 & 0xFF) << 24
                        | (b2 & 0xFF) << 16
                        | (b3 & 0xFF) << 8
                        | (b4 & 0xFF);
                
                setIntArray0(1, CityLogic.getInt(1, stream) + 4, stream);
                
                return result;
            }
            
            case 116: {
                Frame inner = (Frame) stream.slots[2];
                return readIntFromBytes(inner);
            }

            default: {
                byte[] data = (byte[]) stream.slots[1];
                CityLogic.readStream(data, 0, 4, stream);
                
                int b1 = data[0] & 0xFF;
                int b2 = data[1] & 0xFF;
                int b3 = data[2] & 0xFF;
                int b4 = data[3] & 0xFF;
                
                int result = b1 << 24;
                result |= b2 << 16;
                result |= b3 << 8;
                result |= b4;
                
                return result;
            }
        }
    }
    /**
     * Steps the cursor one cell per loop in the given direction (0 up, 1 right, 2 down, 3 left);
     * when skipping is on, it keeps stepping past cells whose hit is the frame in slot 2, while
     * the cell stays inside the play area (canPlace).
     */
    public static boolean moveCursor(byte direction, Frame state) {
        int newCol = CityLogic.getInt(0, state);
        int newRow = CityLogic.getInt(1, state);
        Frame hit = null;
        do {
            switch (direction) {
                case 0:
                    newRow -= 1;
                    break;
                case 1:
                    newCol += 1;
                    break;
                case 2:
                    newRow += 1;
                    break;
                case 3:
                    newCol -= 1;
                    break;
            }
            if (CityLogic.skipsOccupied(state)) {
                hit = findAt(newCol, newRow, (Frame) state.slots[1]);
            }
        } while (CityLogic.skipsOccupied(state) &&
                hit == (Frame) state.slots[2] &&
                canPlace(newCol,newRow, state));
        // The area checked is the cursor's size (computeSize), or a single cell when the cursor is
        // idle.
        int validationFlags = CityLogic.computeSize(state);
        if (CityLogic.isIdle(state)) {
            validationFlags = 1;
        }
        // The cursor moves only if the final cell is inside the play area and passes the area
        // check; otherwise its position is unchanged and false is returned.
        if (canPlace(newCol,newRow, state) &&
                CityLogic.canPlaceArea(newCol, newRow, validationFlags, (Frame) state.slots[1])
        ) {
            CityLogic.setValues(newCol,newRow, state);
            return true;
        }
        return false;
    }
    /**
     * Fills or outlines a rectangle in the given colour at (x, y) plus the canvas offset. An
     * outline draws each edge only when that edge lies inside the canvas clip on its own side, so
     * a box cut by the clip has no line along the cut.
     */
    private static void drawBox(short x, short y, short w, short h, boolean filled, int r, int g, int b, Frame state) {
        Graphics graphics = (Graphics) state.slots[2];
        graphics.setColor(r, g, b);

        x = (short) (x + getShortArray0(1, state));
        y = (short) (y + getShortArray0(2, state));
        if (!filled) {
            if (state.state <= y) {
                CityLogic.fillRect(x, y, w, (short)1, state);
            }
            if (state.level <= x) {
                CityLogic.fillRect(x, y, (short)1, h, state);
            }
            if (state.state+state.mode >= y +h){
                CityLogic.fillRect(x, (short) (y +h-1), w, (short)1, state);
            }
            if (state.level+getShortArray0(0, state) >= x +w){
                CityLogic.fillRect((short) (x +w-1), y, (short)1, h, state);
            }
        } else {
            CityLogic.fillRect(x, y, w, h, state);
        }
    }
    /**
     * Draws map cell (col, row) at its isometric position, x = 8 * col - 4 * row and y = 2 * col +
     * 8 * row, less the scroll: cell (3, 2) lands at (16, 22) before scrolling. The tile's class
     * picks its sprite group; group 0 uses the byte as sprite index, group 1 subtracts 30, and
     * other groups draw nothing.
     */
    private static void drawTile(Frame canvas, int col, int row, int scrollX, int scrollY, Frame state) {
        int drawX = col * 8 - row * 4 - scrollX;
        int drawY = col * 2 + row * 8 - scrollY;
        byte tileByte = CityLogic.getCell(col, row, (Frame) state.slots[6]);
        byte typeByte = classifyByte(tileByte);
        byte group = CityLogic.getTileGroup(typeByte, state);

        int id;
        if (group == 0) {
            id = tileByte - 0;
        } else {
            id = 1 == group ? tileByte - 30 : -1;
        }

        if (-1 != id) {
            drawSprite(id, canvas, (short) drawX, (short) drawY, (short) 0, (short) 0, false, false, (Table) ((Resource[]) state.slots[4])[group]);
        }
    }

    /**
     * Skips one int, then reads a payload whose length is the next int.
     */
    private static void readRecord(Frame stream, Frame2 clip) {
        readIntFromBytes(stream);
        clip.payload = readBytes(readIntFromBytes(stream), stream);
    }

    /**
     * Follows a selection to the widget that stands for it: a kind-148 list passes to its selected
     * item (none when the index is -1), and kind 137 with short 5 set passes to its alternate in
     * slot 5 when present.
     */
    private static Frame resolveFrame(Frame state) {
        int kind = state.kind;
        switch (kind) {
            case 148:
                int selected = getIntArray5(2, state);
                
                if (selected != -1) {
                    Frame selectedItem = ((Frame[]) state.slots[6])[getIntArray5(2, state)];
                    state = resolveFrame(selectedItem);
                }
                
                return state;
                
            case 137: {
                if (getShortArray0(5, state) != 0) {
                    Frame alternate = (Frame) state.slots[5];

                    if (alternate != null) {
                        state = (Frame) state.slots[5];
                    }
                }

                return state;
            }

            default: {
                return state;
            }
        }
    }
    /**
     * Ends an animation or edit by kind: 134 resets int 2 and sets mode 1; 71 copies int 1 into
     * its child's int 2, resets the child's values, finishes it too and refreshes slot 2; others
     * clear short 6 and refresh when it was set.
     */
    public static void finishDraw(Frame state) {
        switch (state.kind) {
            case 134:
                setIntArray0(2, 0, state);
                state.mode = 1;
                break;
            case 71:
                Frame child = (Frame) state.slots[3];
                setIntArray0(2, CityLogic.getInt(1, state), child);
                CityLogic.setValues(0, 0, child);
                finishDraw(child);
                CityLogic.refresh((Frame) state.slots[2]);
                break;
            default:
                if ((byte) getShortArray0(6, state) != 0) {
                    CityLogic.setShort(6, (short) 0, state);
                    CityLogic.refresh(state);
                }
        }
    }
    public static void offerNode(Frame node, Frame frame) {
        // A set flag means the frame will not accept the node, so the node is released
        // immediately.
        if (frame.flag == 0) {
            // Bumps the node's int slot 2 before handing it on.
            setIntArray0(2, CityLogic.getInt(2, node) + 1, node);
            if (!hasNoOwner(frame)) {
                Frame owner = (Frame) frame.slots[0];
                CityLogic.enqueue(node, owner, frame);
            } else if (frame.slots[2] != null) {
                releaseNode((Frame) frame.slots[2]);
                frame.slots[2] = node;
            } else {
                frame.slots[2] = node;
            }
        } else {
            releaseNode(node);
        }

    }
    /**
     * Resets the per-day counters of every registered building: kind 45 clears stat 2, and kind
     * 111 moves stat 1 into stat 2 and clears stat 1. A district (30) passes to its registry.
     */
    private static void resetBuildingStats(Frame state) {
        int kind = state.kind;

        switch (kind) {
            case 158:
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < ((short[]) state.slots[4])[i]; j++) {
                        resetBuildingStats(((Frame[][]) state.slots[3])[i][j]);
                    }
                }
                break;
            case 45:
                setIntArray2(2, 0, state);
                break;
            case 30:
                resetBuildingStats((Frame) state.slots[0]);
                break;
            case 111:
                setIntArray2(2, CityLogic.getStat(1, state), state);
                setIntArray2(1, 0, state);
                break;
            default:
                // NOOP
        }
    }
    /**
     * Replaces the viewer's scroll field (slot 6) with a new kind-50 frame, lays out state and
     * rounds its width up to even, so 37 becomes 38. A region no wider than its parent is
     * stretched to fill it and the field is detached; a wider one is set at (0, 0) and the field
     * joins the parent.
     */
    public static void rebuildRegion(Frame state, Frame viewer) {
        if (viewer.slots[6] != null) {
            updateChain(null, (Frame) viewer.slots[6]);
            viewer.slots[6] = null;
        }
        Frame field = new Frame(false, 50);
        viewer.slots[6] = field;
        Frame bounds = CityLogic.getParent(state);
        layout(state);

        short width = CityLogic.getWidth(state);
        // Round the width to an even number.
        CityLogic.setSize((short) (width + width % 2), getFrameHeight(state), state);

        if (width <= CityLogic.getWidth(bounds)) {
            CityLogic.initRect((short)0, (short)0, CityLogic.getWidth(bounds), getFrameHeight(bounds), state);
            updateChain(null, (Frame) viewer.slots[6]);
            return;
        }

        setPosition((short) 0, (short)0, state);
        updateChain(bounds, (Frame) viewer.slots[6]);
    }
    /**
     * Tells a subtree that it joined (true) or left (false) the display. Leaving drops the root's
     * child link (releaseChild) when the root's focus is this frame. Kinds without a case also
     * recurse into their children and send event -123 with 1 or 0 to themselves; the listed kinds
     * do only the focus check.
     */
    private static void notifyChildren(boolean attached, Frame state) {
        int kind = state.kind;
        switch (kind) {
            default:
                if (!attached) {
                    Frame root = CityLogic.getCityRoot();

                    if ((Frame) root.slots[6] == state) {
                        releaseChild(root);
                    }
                }
                Frame child = (Frame) state.slots[4];

                while (child != null) {
                    notifyChildren(attached, child);
                    child = (Frame) child.slots[1];
                }

                int value = attached ? 1 : 0;
                CityLogic.sendEvent(state, -123, value, state);
                break;
            case 4:
            case 9:
            case 15:
            case 25:
            case 26:
            case 28:
            case 75:
            case 85:
            case 92:
            case 120:
            case 133:
            case 150:
            case 161:
                if (!attached) {
                    Frame root = CityLogic.getCityRoot();

                    if ((Frame) root.slots[6] == state) {
                        releaseChild(root);
                    }
                }
        }
    }
    /**
     * Finds the unit covering map cell (x, y). A map (kind 20) searches its chain from the head
     * frame in slot 6; any other frame tests itself, then the units after it through slot 0.
     * Returns null when none covers the cell.
     */
    public static Frame findAt(int x, int y, Frame state) {
        Frame result = null;

        if (state.kind != 20) {
            if (CityLogic.contains(x, y, state)) {
                result = state;
            } else if (state.slots[0] != null) {
                result = findAt(x,y, (Frame) state.slots[0]);
            }
        } else {
            Frame first = (Frame) ((Frame) state.slots[6]).slots[0];
            if (first != null) {
                result = findAt(x, y, first);
            }
        }
        return result;
    }
    /**
     * Queues a key or system event for the application loop, packed into a long with the key in
     * the low 32 bits and the type in the high ones, so type 1 with key -6 becomes
     * 0x00000001FFFFFFFA. While paused or locked only type 4 gets in, and nothing does once the
     * exit has begun.
     */
    public static void queueEvent(int key, int type, CityMIDlet midlet) {
        if ((midlet.paused || midlet.locked) && type != 4) {
            return;
        }
        if (midlet.exiting) {
            return;
        }
        // Type 2 pauses and empties the queue, and type 4 starts the exit. Types 0 and 1 end the
        // awaiting-press state, and a type 1 arriving then is dropped when the last event was not
        // type 0.
        switch (type) {
            case 2:
                midlet.paused = true;
                synchronized (midlet.events) {
                    midlet.eventCount = 0;
                }
                break;
            case 0:
            case 1:
                if (midlet.awaitingPress) {
                    midlet.awaitingPress = false;
                    if (type == 1 && midlet.lastEvent != 0) {
                        midlet.lastEvent = type;
                        return;
                    }
                }
                break;
            case 4:
                midlet.exiting = true;
                break;
            default:
                break;
        }
        int limit;
        boolean hasRoom;
        synchronized (midlet.events) {
            // Each type has its own fill limit in the shared array: a type-0 event is queued only
            // while fewer than 5 are waiting, types 2 and 4 while fewer than 8, other types while
            // fewer than 6. Pause and exit therefore still fit when key events have filled the
            // queue.
            switch (type) {
                case 0:
                    limit = 5;
                    break;
                case 2:
                case 4:
                    limit = 8;
                    break;
                default:
                    limit = 6;
                    break;
            }
            hasRoom = midlet.eventCount < limit;
        }
        if (hasRoom) {
            midlet.lastEvent = type;
            midlet.events[midlet.eventCount++] = key & 0xffffffffL | (long) type << 32;
        }
    }
    /**
     * Shows frame index of the sprite sheet in slot 5, taken modulo the frame count (12 with 10
     * frames gives 2), and resizes to that frame's cell size (values 6 and 7) unless shorts 1 or 2
     * keep the current width or height.
     */
    public static void updateAnimFrame(int index, Frame state) {
        Resource resource = (Resource) state.slots[5];
        if (resource != null) {
            int frames = ((Table) resource).values.length / 8;
            int animIndex = index % frames;
            ((int[]) state.slots[4])[0] = animIndex;
            short width = ((Table) resource).values[animIndex * 8 + 6];
            short height = ((Table) resource).values[animIndex * 8 + 7];
            if (getShortArray0(1, state) != 0) {
                width = CityLogic.getWidth(state);
            }
            if (getShortArray0(2, state) != 0) {
                height = getFrameHeight(state);
            }
            CityLogic.setSize(width, height, state);
        }
    }
    /**
     * Reads x, y, width (short 0) and height as shorts, then a flags byte whose bit 0 becomes
     * flag.
     */
    public static void readBounds(Frame stream, Frame target) {
        target.level = CityLogic.readShort(stream);
        target.state = CityLogic.readShort(stream);
        CityLogic.setShort(0, CityLogic.readShort(stream), target);
        target.mode = CityLogic.readShort(stream);

        int flags = readByte(stream);
        
        target.flag = (short) ((flags & 1) != 0 ? 1 : 0);
    }
    /**
     * Takes archive entries 0, int 1[1] and int 1[3] of the screen's source into slots 7, 5 and 6.
     */
    private static void initPointers(Frame state) {
        Frame source = (Frame) ((Frame) state.slots[2]).slots[1];

        Frame entry = (Frame) getOrCreateAt(0, source);
        state.slots[7] = entry;
        entry = (Frame) getOrCreateAt(getIntArray1(1, state), source);
        state.slots[5] = entry;
        entry = (Frame) getOrCreateAt(getIntArray1(3, state), source);
        state.slots[6] = entry;
    }
    /**
     * Releases a container: its children's links (slot 8, int 6[0] of them), the extra in slot 11
     * and the container itself from their parents. It then hands its resource (slot 9) back to the
     * manager and clears slots 7, 9 and 10.
     */
    public static void releaseResources(Frame state) {

        for (int i = 0; i < getIntArray6(0, state); i++) {
            releaseLinks(((Frame[]) state.slots[8])[i]);
        }

        if (state.slots[11] != null) {
            updateChain(null, (Frame) state.slots[11]);
            state.slots[11] = null;
        }

        updateChain(null, state);

        Frame resources = getChild15(CityLogic.getCityRoot());
        CityLogic.returnResource((Frame) state.slots[9], resources);

        state.slots[9] = null;
        state.slots[10] = null;
        state.slots[7] = null;
    }
    /**
     * Runs a command from the four-way menu: 0..2 select modes 2, 0 and 1, and 3..6 reset the
     * message box and open view pop-ups through runViewAction 10, 11, 3 and 12 on the menu's
     * owner.
     */
    private static void dispatchCommand(int command, Frame state) {
        Frame message = CityLogic.getMessageBox(getChild16(CityLogic.getCityRoot()));
        switch (command) {
            case 0:
                CityLogic.selectMode((byte) 2, state);
                break;
            case 1:
                CityLogic.selectMode((byte) 0, state);
                break;
            case 2:
                CityLogic.selectMode((byte) 1, state);
                break;
            case 3:
                resetAndSetDirty(message);
                runViewAction((byte) 10, (Frame) state.slots[1]);
                break;
            case 4:
                resetAndSetDirty(message);
                runViewAction((byte) 11, (Frame) state.slots[1]);
                break;
            case 5:
                resetAndSetDirty(message);
                runViewAction((byte) 3, (Frame) state.slots[1]);
                break;
            case 6:
                resetAndSetDirty(message);
                runViewAction((byte) 12, (Frame) state.slots[1]);
                break;
        }
    }
    /**
     * Threshold table of mood levels 0..6 (item 0), with two further columns (items 1 and 2).
     * findLevel looks for the highest level whose item-0 value does not exceed a mood, so that
     * column must rise with the level; an unknown level gives -1.
     */
    public static int lookupValue(byte item, byte level) {
        int result = -1;

        switch (level) {
            case 0:
                if (item == 0) {
                    result = -100;
                } else if (item == 1) {
                    result = 0;
                } else {
                    result = 0;
                }
                break;
            case 1:
                if (item == 0) {
                    result = -85;
                } else if (item == 1) {
                    result = 50;
                } else {
                    result = 5;
                }
                break;
            case 2:
                if (item == 0) {
                    result = -55;
                } else if (item == 1) {
                    result = 70;
                } else {
                    result = 10;
                }
                break;
            case 3:
                if (item == 0) {
                    result = -20;
                } else if (item == 1) {
                    result = 90;
                } else {
                    result = 90;
                }
                break;
            case 4:
                if (item == 0) {
                    result = 21;
                } else if (item == 1) {
                    result = 100;
                } else {
                    result = 100;
                }
                break;
            case 5:
                if (item == 0) {
                    result = 56;
                } else if (item == 1) {
                    result = 100;
                } else {
                    result = 100;
                }
                break;
            case 6:
                if (item == 0) {
                    result = 86;
                } else if (item == 1) {
                    result = 100;
                } else {
                    result = 100;
                }
                break;
        }

        return result;
    }
    /**
     * Saves the buffer to the record store when mode is set: the checksum from CityLogic.crc32
     * over the bytes from the header length up to int 2 is written with int 1 at 0, then the
     * buffer up to int 2 is stored under the name in slot 3. The buffer and the name are dropped
     * in every case.
     */
    public static void storeBlock(Frame state) {
        if ((byte) state.mode != 0) {
            byte[] data = (byte[]) state.slots[1];
            int start = CityLogic.getHeaderLength();
            int length = CityLogic.getInt(2, state) - CityLogic.getHeaderLength();
            int checksum = (int) CityLogic.crc32(data, start, length);
            setIntArray0(1, 0, state);
            writeInt(checksum, state);
            readWriteRecord((Frame) state.slots[3], (byte[]) state.slots[1], CityLogic.getInt(2, state), true);
        }
        state.slots[1] = null;
        state.slots[3] = null;
    }
    /**
     * Sets up an option selector: lays it out as a strip (setOwner with a kind-23 frame), selects
     * index, and gives both arrows (slots 7 and 8) the command and the active state.
     */
    private static void initSelector(Frame selector, int index, int command, boolean active) {
        setOwner(selector, new Frame(23));
        selectIndex(index, selector);
        setCommand((byte) command, (Frame) selector.slots[7]);
        setCommand((byte) command, (Frame) selector.slots[8]);
        setActive(active, (Frame) selector.slots[7]);
        setActive(active, (Frame) selector.slots[8]);
    }
    /**
     * Moves a frame by (ox, oy): kinds 166 and 46 shift shorts 1 and 2, others their scroll origin
     * in shorts 3 and 4, after which the root is marked with setActive2. Values wrap in short
     * arithmetic.
     */
    public static void offsetPosition(short ox, short oy, Frame state) {
        int kind = state.kind;
        switch (kind) {
            case 166:
            case 46:
                short sourceX = getShortArray0(1, state);
                short targetX = (short) (sourceX + ox);
                CityLogic.setShort(1, targetX, state);

                short sourceY = getShortArray0(2, state);
                short targetY = (short) (sourceY + oy);
                CityLogic.setShort(2, targetY, state);
                break;
            default:
                short currentX = getShortArray0(3, state);
                short finalX = (short) (currentX + ox);
                CityLogic.setShort(3, finalX, state);

                short currentY = getShortArray0(4, state);
                short finalY = (short) (currentY + oy);
                CityLogic.setShort(4, finalY, state);

                Frame root = CityLogic.getCityRoot();
                setActive2(true, root);
        }
    }
    public static int fillDependencies(int kind, int[] opcodes, Frame state) {
        int numOpcodes;
        switch (kind) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 22:
                opcodes[0] = 28;
                opcodes[1] = 30;
                opcodes[2] = 26;
                numOpcodes = 3;
                break;

            case 18:
                opcodes[0] = 28;
                opcodes[1] = 31;
                opcodes[2] = 27;
                numOpcodes = 3;
                break;

            case 19:
                opcodes[0] = 28;
                opcodes[1] = 29;
                numOpcodes = 2;
                break;

            case 21:
                opcodes[0] = 28;
                opcodes[1] = 27;
                opcodes[2] = 7;
                opcodes[3] = 28;
                opcodes[4] = 31;
                opcodes[5] = 27;
                numOpcodes = 6;
                break;

            case 23:
            case 24:
                opcodes[0] = 28;
                opcodes[1] = 31;
                numOpcodes = 2;
                break;

            case 25:
                numOpcodes = 0;
                break;

            case 26:
            case 27:
                opcodes[0] = 25;
                numOpcodes = 1;
                break;

            case 28:
                opcodes[0] = 9;
                numOpcodes = 1;
                break;

            case 30:
                opcodes[0] = 29;
                numOpcodes = 1;
                break;

            case 31:
                opcodes[0] = 29;
                numOpcodes = 1;
                break;

            default:
                numOpcodes = 0;
        }
        return numOpcodes;
    }
    private static void moveBefore(Frame next, Frame node) {
        Frame parent = (Frame) node.slots[2];
        Frame tail = (Frame) parent.slots[3];
        Frame head = (Frame) parent.slots[4];

        // Relinks only when the parent's first and last children differ and the node is not moved
        // onto itself; with no node before next, the moved node becomes the head (slot 4).
        if (tail != head && node != next) {
            unlinkNode(node, parent);
            Frame previous = findPrevious(next, parent);
            node.slots[1] = next;

            if (previous != null) {
                previous.slots[1] = node;
            } else {
                parent.slots[4] = node;
            }
        }
        Frame root = CityLogic.getCityRoot();
        setActive2(true, root);
    }
    public static void updateCounts(Frame state) {
        Frame objects = (Frame) state.slots[4];

        Frame item = (Frame) getOrCreateAt(CityLogic.getInt(10, state), objects);
        attachTo(item, (Frame) state.slots[10]);

        resetFlags(state);
        CityLogic.setEnabled(((Frame) state.slots[12]).flag != 0, (Frame) state.slots[10]);
    }
    public static void setCurrentIndex(int newIndex, boolean disableMode, Frame state) {
        int currentIndex = getIntArray5(2, state);

        if (currentIndex == newIndex) {
            return;
        }

        setIntArray5(2, newIndex, state);
        
        if (currentIndex >= 0) {
            Frame current = ((Frame[]) state.slots[6])[currentIndex];
            CityLogic.setToggled(false, current);
        }
        
        Frame next = ((Frame[]) state.slots[6])[newIndex];
        CityLogic.scrollIntoView(next, false, (Frame) state.slots[9]);
        CityLogic.setToggled(true, next);
        CityLogic.updateScrollArrows(state);

        if (disableMode) {
            refreshNode(next);
        }
        
        setIntArray5(3, getIntArray5(2, state), state);
    }
    /**
     * Shows a part of a screen when the screen is bound (CityLogic.initChildren). The city view's
     * soft-key bar (kind 68) is bound (bindResources: the bar, slot 7, and its two labels, slots 5 and
     * 6, from the common widgets) and joins the top of the screen's widgets; each key (kind 149:
     * slot 4 the left key, slot 3 the right one) gets its button from the common widgets (objects
     * 13 and 14, slot 0) with the label in it (slot 2) and the command of the bar (int1[0],
     * int1[2]), which updateSoftKeys changes as the view changes. A part becomes active.
     */
    public static void activate(Frame part) {
        if (part.kind == 68) {
            bindResources(part);
            Frame source = (Frame) ((Frame) part.slots[2]).slots[1];
            Frame bar = (Frame) part.slots[7];
            for (int i = 0; i < 2; i++) {
                Frame key = (Frame) part.slots[4 - i];
                Frame button = (Frame) getOrCreateAt(13 + i, source);
                key.slots[0] = button;
                key.slots[2] = part.slots[5 + i];
                updateChain(bar, button);
                updateChain(button, (Frame) key.slots[2]);
                CityLogic.bindCommand(getIntArray1(2 * i, part), key);
            }
            updateChain((Frame) ((Frame) part.slots[0]).slots[6], bar);
        }
        CityLogic.activate(part);
    }

    public static void initChildren(Frame state) {
        Frame resources = getChild15(CityLogic.getCityRoot());
        Frame resource = newWithChild(CityLogic.getInt(1, state), resources);
        state.slots[3] = resource;
        state.slots[4] = ((Frame) state.slots[3]).slots[1];

        for (int id = 0; id < CityLogic.getInt(0, state); id++) {
            Frame panel = ((Frame[]) state.slots[2])[id];
            CityLogic.initNode(panel);
        }
    }
    private static void moveToParent(Frame parent, Frame node) {
        Frame currentParent = (Frame) node.slots[2];

        if (currentParent != null) {
            boolean inCity = CityLogic.isInCity(node);
            if (inCity) {
                Frame root = CityLogic.getCityRoot();
                setActive2(true, root);
                notifyChildren(false, node);
            }
            unlinkNode(node, currentParent);
        }

        node.slots[2] = parent;

        if (parent != null) {
            CityLogic.appendNode(node, parent);

            boolean inCity = CityLogic.isInCity(node);
            if (inCity) {
                Frame root = CityLogic.getCityRoot();
                setActive2(true, root);
                notifyChildren(true, node);
            }

        }
    }
    public static void applyToNodes(Frame node, Frame frame) {
        if (frame.kind != 122) {
            Frame next = (Frame) frame.slots[15];
            applyToNodes(node, next);
            repaint((Frame) frame.slots[18]);
            CityLogic.setVisible(false, (Frame) frame.slots[18]);
        } else {
            Frame[] nodes = (Frame[]) frame.slots[1];
            int count = CityLogic.getInt(0, frame);
            setIntArray0(0, count + 1, frame);
            nodes[count] = node;
        }
    }
    public static boolean advanceCounter(int amount, Frame state) {
        if (isCounting(state)) {
            setIntArray0(3, CityLogic.getInt(3, state) + amount, state);
            CityLogic.addAmount(CityLogic.getInt(4, state) * amount, CityLogic.getPopulation(state));

            // Every 4000 counter units trigger simulateStep and carry over the remainder, e.g. 3900 +
            // 250 leaves 150.
            if (CityLogic.getInt(3, state) >= 4000) {
                setIntArray0(3, CityLogic.getInt(3, state) - 4000, state);
                simulateStep(state);
                return true;
            }
        }

        return false;
    }
    public static void setMode(byte newMode, Frame state) {
        if (state.kind == 59) {
            state.flag = newMode;
            setIntArray0(2, 500, state);
            boolean wasSkipping = CityLogic.skipsOccupied(state);

            if (newMode != 5) {
                for (int i = 0; i < 1; i++) {
                    boolean skipping = CityLogic.skipsOccupied(state);

                    if (wasSkipping != skipping) {
                        break;
                    }

                    moveCursor(newMode, state);
                }
            }

        } else {
            state.flag = newMode;
        }
    }

   public static void refreshState(Frame frame) {
      switch (frame.kind) {
         case 90: case 35: {
            return;
         }
         default: {
            if (frame.kind != 31) {
               refreshState((Frame)CityLogic.getAudioSettings(CityLogic.getCityRoot()).slots[1]);
               return;
            }
            break;
         }
      }
      if (frame.slots[2] == null) {
         Frame child = newWithChild(2, getChild15(CityLogic.getCityRoot()));
         frame.slots[2] = child;
      }
   }

   public static void applyUpdate(Frame parent, Frame screen) {
      setActive(false, screen);
      CityLogic.setSize(CityLogic.getWidth((Frame)screen.slots[11]), getFrameHeight((Frame)screen.slots[11]), screen);
      CityLogic.initRect((short)0, (short)0, CityLogic.getWidth(parent), getFrameHeight(parent), screen);
      updateChain(screen, (Frame)screen.slots[11]);
      updateChain(parent, screen);
      for (int n = 0; n < getIntArray6(0, screen); ++n) {
         CityLogic.updateDisaster(((Frame[])screen.slots[8])[n]);
      }
   }

   public static void resetState(Frame frame) {
      setIntArray0(0, CityLogic.getInt(0, (Frame)frame.slots[1]), frame);
      setIntArray0(1, CityLogic.getInt(1, (Frame)frame.slots[1]), frame);
      frame.slots[2] = null;
      frame.mode = 0;
   }

   public static void drawSprite(int index, Frame frame, short x, short y, short width, short height, boolean tileAcross, boolean tileDown, Table table) {
      int base = index << 3;
      short[] data = table.values;
      int offsetAt = base + 4;
      short drawX = (short)(data[offsetAt] + x);
      short drawY = (short)(data[offsetAt + 1] + y);
      if (tileAcross || tileDown) {
         short[] data2 = table.values;
         drawTiles(table.info, data2[base + 6], data2[base + 7], (short)(drawX - x), (short)(drawY - y), data2[base + 0], data2[base + 1], data2[base + 2], data2[base + 3], x, y, width, height, frame);
         return;
      }
      short[] data3 = table.values;
      drawSprite(table.info, drawX, drawY, data3[base + 0], data3[base + 1], data3[base + 2], data3[base + 3], frame);
   }

   public static void writeByte(byte value, Frame frame) {
      if (frame.kind != 16) {
         ((byte[])frame.slots[2])[0] = value;
         CityLogic.writeBytes((byte[])frame.slots[2], 1, frame);
         return;
      }
      byte[] buffer = (byte[])frame.slots[1];
      int length = CityLogic.getInt(2, frame);
      setIntArray0(2, length + 1, frame);
      buffer[length] = value;
      frame.flag = 1;
   }

   public static String toText(Frame frame) {
      char[] chars = new char[CityLogic.stringLength((byte[])frame.slots[0])];
      for (int i = 0; i < CityLogic.stringLength((byte[])frame.slots[0]); ++i) {
         chars[i] = (char)(((byte[])frame.slots[0])[i] & 0xFF);
      }
      return new String(chars);
   }

   public static void moveToHead(Frame frame) {
      Frame list = (Frame)frame.slots[2];
      if ((Frame)list.slots[3] != (Frame)list.slots[4]) {
         unlinkNode(frame, list);
         frame.slots[1] = list.slots[4];
         list.slots[4] = frame;
      }
      setRedrawFlag(true, CityLogic.getCityRoot());
   }

   public static void insertChild(Frame child, Frame parent) {
      switch (parent.kind) {
         case 56: case 62: case 125: case 155: case 164: {
            Frame[] children = (Frame[])parent.slots[8];
            int count = getIntArray6(0, parent);
            CityLogic.setParam(0, count + 1, parent);
            children[count] = child;
            return;
         }
         default: {
            Frame[] children = (Frame[])parent.slots[2];
            int count = CityLogic.getInt(0, parent);
            setIntArray0(0, count + 1, parent);
            children[count] = child;
            return;
         }
      }
   }

   /**
    * Steps frame and left toward each other through getParent until they meet, using the sign of
    * depthDiff to pick which side advances; with depthDiff == 0 both sides step. Directions are
    * set on the way in and the right side's directions after the recursive call returns.
    */
   private static void moveNode(Frame frame, Frame left, int depthDiff) {
      if (frame == left) {
         return;
      }
      int next = depthDiff;
      Frame right = null;
      if (depthDiff <= 0) {
         CityLogic.sendEvent(frame, (byte)(0xFFFFFF80), 0, frame);
         frame = CityLogic.getParent(frame);
         next = depthDiff + 1;
      }
      if (depthDiff >= 0) {
         right = left;
         left = CityLogic.getParent(left);
         --next;
      }
      moveNode(frame, left, next);
      if (right != null) {
         CityLogic.sendEvent(right, (byte)(0xFFFFFF80), 1, right);
      }
   }

   public static boolean sameBytes(Frame frame, Frame other) {
      int byteLength = CityLogic.stringLength((byte[])other.slots[0]);
      if (CityLogic.stringLength((byte[])frame.slots[0]) != byteLength) {
         return false;
      }
      for (int i = 0; i < byteLength; ++i) {
         if (((byte[])other.slots[0])[i] != ((byte[])frame.slots[0])[i]) {
            return false;
         }
      }
      return true;
   }

   private static void linkPair(Frame frame) {
      prepareLinks(frame);
      Frame entries = (Frame)frame.slots[4];
      frame.slots[9] = getOrCreateAt(6, entries);
      ((Frame)frame.slots[10]).slots[7] = getOrCreateAt(5, entries);
      layoutPanels(frame);
   }

   public static boolean hasContent(Frame frame) {
      switch (frame.kind) {
         case 93: {
            if (frame.slots[1] != null && CityLogic.isSatisfied((Frame)frame.slots[1])) {
               return true;
            }
            break;
         }
         default: {
            if (frame.slots[2] != null && CityLogic.isSatisfied((Frame)frame.slots[2])) {
               return true;
            }
            break;
         }
      }
      return false;
   }

   public static void insertByte(int index, byte value, Frame frame) {
      int byteLength = CityLogic.stringLength((byte[])frame.slots[0]);
      if (index <= byteLength) {
         ensureCapacity(byteLength + 1, frame);
         for (int i = byteLength + 1; i > index; --i) {
            ((byte[])frame.slots[0])[i] = ((byte[])frame.slots[0])[i - 1];
         }
         ((byte[])frame.slots[0])[index] = value;
      }
   }

   public static void setParent(Frame parent, Frame child) {
      switch (child.kind) {
         case 92: {
            child.slots[9] = parent;
            return;
         }
         case 53: {
            child.slots[4] = parent;
            return;
         }
         case 26: {
            setParent(parent, (Frame)child.slots[3]);
            break;
         }
         default: {
            child.slots[1] = parent;
            break;
         }
      }
   }

   private static void unlinkOwnerFirstChild(Frame node) {
      if (node.kind == 42) {
         Frame first = ((Frame[])node.slots[2])[0];
         unlinkNode(first, (Frame)first.slots[2]);
         setRedrawFlag(true, CityLogic.getCityRoot());
         return;
      }
      unlinkOwnerFirstChild((Frame)node.slots[1]);
   }

   public static void setCoords(int[] size, Frame frame) {

      int[] copy = new int[3];
      copy[0] = size[0];
      copy[1] = size[1];
      copy[2] = size[2];

      short[] rect = CityLogic.rect(
    		  (short)0, (short)0,
    		  (short)size[0], (short)size[1]);

      frame.slots[1] = rect;
   }

   private static byte getChosenTypeEffect(Frame frame) {
      if (frame.kind != 158) {
         return getChosenTypeEffect((Frame)frame.slots[0]);
      }
      Frame first = CityLogic.getFirst(getChild16(CityLogic.getCityRoot()));
      return (byte)CityLogic.getEntryValue(getShortArray0(0, frame), 4, first);
   }

   public static byte classifyByte(byte value) {

	  if (value >= 0 && value <= 27) {
         return 0;
      }
      if ((28 <= value && value <= 29) || (44 <= value && value <= 94)) {
         return 2;
      }
      if (30 <= value && value <= 30) {
         return 1;
      }
      if (43 <= value && value <= 43) {
         return 3;
      }
      else {
          return 6;
      }
   }

   public static void setAttributes(byte mode, int n, int n2, int n3, int n4, int n5, int n6, int n7, Frame frame) {
      setIntArray0(1, n, frame);
      frame.mode = mode;
      setIntArray0(10, n2, frame);
      setIntArray0(7, n3, frame);
      setIntArray0(8, n4, frame);
      setIntArray0(5, n6, frame);
      setIntArray0(9, n5, frame);
      setIntArray0(6, n7, frame);
   }

   public static void updateFlag(boolean active, Frame frame) {
      // Acts only when the requested state differs from the current suspended state of
      // slots[13].
      if ((!CityLogic.isToggled((Frame)frame.slots[13]) == active ^ true) ? true : false) {
         CityLogic.getLinked(CityLogic.getNext((Frame)frame.slots[14])).flag = 5;
         CityLogic.applyToggle(active, frame);
      }
   }

   public static int getSelectedCommand(int index, Frame frame) {
      Frame entry = (Frame)getOrCreateAt(index, (Frame)frame.slots[4]);
      return (byte)getShortArray0(8, CityLogic.getItemAt(getIntArray5(2, entry), entry));
   }

   public static void preloadResources(Frame frame) {

    if (frame.flag == 0) {

    	Frame liveWorld = getChild15(CityLogic.getCityRoot());

        CityLogic.addResourceUse(29, liveWorld);
        CityLogic.addResourceUse(28, liveWorld);
        CityLogic.addResourceUse(25, liveWorld);
        CityLogic.addResourceUse(19, liveWorld);
        CityLogic.addResourceUse(6, liveWorld);
        CityLogic.addResourceUse(7, liveWorld);
        CityLogic.addResourceUse(5, liveWorld);

        frame.flag = 1;


    }
   }
   private static void prepareLinks(Frame frame) {
      initList7(frame);
      if (getShortArray0(5, (Frame)frame.slots[7]) != 0) {
    	 frame.slots[8] = frame.slots[7];
      }
   }
   public static void finishAction(Frame frame) {
      setOwner((Frame)((Frame)((Frame)frame.slots[1]).slots[13]).
    		  slots[17],
                                 (Frame)frame.
                                 slots[2]);
      setIntArray0(1, 3, frame);
   }
   /**
    * Removes frame from the singly linked list held in list, where slots[4] is the head and
    * slots[3] the tail, by way of its predecessor.
    */
   public static void unlinkNode(Frame frame, Frame list) {
      Frame next = (Frame)frame.slots[1];
      Frame previous = findPrevious(frame, list);
      if (next == null) {
         list.slots[3] = previous;
      }
      if (previous != null) {
         previous.slots[1] = next;
      }
      else {
         list.slots[4] = next;
      }
      frame.slots[1] = null;
      setRedrawFlag(true, CityLogic.getCityRoot());
   }

   public static void decrementCount(int index, Frame frame) {
      byte[] counts = (byte[])frame.slots[0];
      --counts[index];
      if (((byte[])frame.slots[0])[index] == 0) {
         CityLogic.decrementRef(index, (byte)1, frame);
      }
      int[] operands = new int[9];
      // Recurses into each operand returned by fillDependencies, so a shared operand is decremented
      // once for every path that reaches it; the scratch array holds at most 9 operands.
      for (int count = fillDependencies(index, operands, frame), i = 0; i < count; ++i) {
         decrementCount(operands[i], frame);
      }
   }

   public static void clearBuffer(Frame frame) {
      CityLogic.setShort(0, (short)16, (Frame)frame.slots[3]);
      Frame frame2 = (Frame)frame.slots[5];
      frame2.slots[2] = null;
      frame2.mode = 0;
      CityLogic.assignNode(frame2);
   }

   public static void addCapped(int amount, Frame frame) {
      int total = CityLogic.getInt(0, frame);
      if (total >= 60000) {
         amount = amount * 25 / 100;
      }
      else if (total >= 40000) {
         amount = amount * 50 / 100;
      }
      else if (total >= 20000) {
         amount = amount * 75 / 100;
      }
      setIntArray0(0, CityLogic.getInt(0, frame) + amount, frame);
      int newTotal = CityLogic.getInt(0, frame);
      int capped;
      if (99999 < newTotal) {
         capped = 99999;
      }
      else {
         capped = newTotal;
      }
      setIntArray0(0, capped, frame);
   }

   public static void incrementCount(int index, Frame frame) {

      Frame first = ((Frame[])frame.slots[2])[0];

      ++((byte[])first.slots[0])[index];

   }

   public static boolean allReady(Frame frame) {
      boolean ready;
      if (frame.slots[4] != null && CityLogic.isSatisfied((Frame)frame.slots[4])) {
         ready = true;
      }
      else {
         ready = false;
      }
      for (int i = 0; i < CityLogic.getInt(0, frame); ++i) {
         if (!CityLogic.isSatisfied(((Frame[])frame.slots[2])[i])) {
            ready = false;
            break;
         }
      }
      return ready;
   }

   public static void resetFlags(Frame frame) {
      switch (frame.kind) {
         case 81: {
            CityLogic.setVisible(false, frame);
            runViewAction((byte)frame.level, (Frame)frame.slots[1]);
            return;
         }
         default: {
            break;
         }
      }
      CityLogic.setVisible(false, frame);
      frame.slots[4] = null;
      frame.state = 3;
      frame.level = 3;
   }

   public static void updateChain(Frame parent, Frame node) {
      switch (node.kind) {
         case 8: case 51: {
            moveToParent(parent, node);
            updateChain(parent, (Frame)node.slots[6]);
            break;
         }
         case 107: case 127: case 130: case 132: case 141: case 142: case 144: case 146: case 147: case 153: case 169: case 2: case 18: case 22: case 35: case 37: case 44: case 52: case 54: case 76: case 78: case 88: case 90: case 95: case 97: {
            if (node.slots[5] != null) {
               updateChain(parent, (Frame)node.slots[5]);
               break;
            }
            break;
         }
         default: {
            moveToParent(parent, node);
            break;
         }
      }
   }

   private static boolean hasAnyNonzero(Frame frame) {

	   if (frame.kind != 16) {

	         for (int i = 0; i < CityLogic.getInt(0, frame); ++i) {
	        	 if (hasAnyNonzero(((Frame[])frame.slots[2])[i])) {
	                 return true;
	              }
	         }    return false;

      }
      else {
         return frame.flag != 0;
      }
   }
   private static void removeMatches(Frame frame, int count, Frame links) {
      for (int i = 0; count > 0; ++i) {
         Link link = ((Link[])links.slots[1])[i];
         boolean detached = false;
         // A link whose home and work are both frame is detached once, through home, and counts
         // once.
         if (link.home == frame) {
            detachHome(link);
            detached = true;
         }
         else if (link.work == frame) {
            detachWork(link);
            detached = true;
         }
         if (detached) {
            --count;
         }
      }
   }
   public static void alertVibrate(int duration, Frame frame) {

      if (frame.kind != 84) {

    	  CityLogic.setShort(6, (short)1, frame);
    	  CityLogic.setParam(3, duration, frame);
    	  CityLogic.registerEntry(frame);

      }
      else if ((frame.flag != 0)) {

         try {
            DeviceControl.startVibra(50, duration);
         }
         catch (IllegalStateException ex) {}

         System.currentTimeMillis();
      }
   }

   public static void clearSlot(byte index, Frame frame) {
      if (frame.kind != 118) {
         ((int[])frame.slots[2])[index] = 0;
         return;
      }
      ((int[])frame.slots[4])[index] = 0;
   }
   private static void unlinkSelf(Frame frame) {
      Frame next = (Frame)frame.slots[1];
      Frame previous = (Frame)frame.slots[0];
      next.slots[0] = previous;
      if (previous != null) {
         previous.slots[1] = next;
      }
      frame.slots[1] = null;
      frame.slots[0] = null;
   }

   public static void releaseChild(Frame frame) {
      if (frame.slots[2] != null) {
         if (CityLogic.isSatisfied((Frame)frame.slots[2]) || hasActiveChild((Frame)frame.slots[2])) {
            release((Frame)frame.slots[2]);
         }
         frame.slots[2] = null;
      }
   }

   // Grows the byte buffer to a multiple of 16 and copies it up to its terminating zero.
   private static void ensureCapacity(int size, Frame frame) {
      // Grows only when size + 1 bytes (size data bytes plus a zero terminator) exceed the current
      // capacity; for size = 20 the new length is ((21 >> 4) + 1) << 4 = 32.
      if (size + 1 > getCapacity(frame)) {
         byte[] oldBuffer = (byte[])frame.slots[0];
         frame.slots[0] = new byte[((size + 1 >> 4) + 1 << 4)];
         byte[] newBuffer = (byte[])frame.slots[0];
         int index = 0;
         while (true) {
            byte value = oldBuffer[index];
            newBuffer[index] = value;
            if (value == 0) {
               return;
            }
            ++index;
         }
      }
   }

   private static int charWidth(byte ch, boolean skipExtra, boolean first, Frame2 font) {
      return CityLogic.lookupCost(font.table, ch, skipExtra, first, true, font.linked);
   }

   public static int textWidth(Frame text, Frame2 font) {
      return CityLogic.measureTextRange(text, 0, CityLogic.stringLength((byte[])text.slots[0]), true, font);
   }

   public static void updateChildren(Frame frame) {
      if (frame.kind == 65) {
         setIntArray0(1, 0, frame);
         return;
      }
      for (int i = 0; i < CityLogic.getInt(0, frame); ++i) {
         setActive2(false, ((Frame[])frame.slots[2])[i]);
      }
   }

   public static int computePercent(byte type, Frame frame) {
      int bound = computeBound(type, frame);
      int result = bound;
      int base = computeBound((byte)0, frame);
      // A zero base returns 0 for every type, which also keeps the divisions in cases 1 and 4 from
      // dividing by zero.
      if (base == 0) {
         return 0;
      }
      switch (type) {
         case 0: {
            result = 100;
            break;
         }

         case 1: {
            // Subtracting -100 * base adds 100 times the base; with bound = 50 and
            // base 10 this gives (50 + 1000) * 100 / 2000 = 52.
            result = (bound - -100 * base) * 100 / (base * 200);
            break;
         }
         case 3: {
            result = CityLogic.getInt(1, frame);
            break;
         }
         case 2: {
            result = CityLogic.getInt(2, frame);
            break;
         }
         case 4: {
            result = bound * 100 / base;
            break;
         }
      }
      return result;
   }

   public static void initIntArray(byte mode, int[] values, int length,

		   int n2, Frame frame) {

      frame.mode = mode;
      frame.slots[1] = new int[length];
      setIntArray0(0, length, frame);
      setIntArray0(1, n2, frame);

      for (int i = 0; i < length; ++i) {
         ((int[])frame.slots[1])[i] = values[i];
      }
   }

   public static void setPanelText(Frame text, Frame panel) {
      Frame label = ((Frame[])panel.slots[26])[1];
      CityLogic.setLabelText(text, label);
      CityLogic.updateFromTable(label);
      CityLogic.setSize((short)textWidth(text, (Frame2)label.
                                          slots[3]), getFrameHeight(label), label);
   }

   public static void exitApp(CityMIDlet midlet) {
      midlet.exiting = true;
      saveOnExit(CityLogic.current);
      Frame shared = getSharedInstance();
      for (int i = 0; i < 1; ++i) {
         unload(((Frame2[])shared.slots[0])[i]);
      }
      System.gc();
      if (midlet.openUrlOnExit) {
         try {
            ((MIDlet)midlet).platformRequest(midlet.exitUrl);
         }
         catch (Exception ex) {}
      }
      ((MIDlet)midlet).notifyDestroyed();
   }

   private static int screenToMapY(int x, int y, Frame frame) {
      return ((int[])frame.slots[3])[0] * (y * 8 - x * 2) >> 16;
   }

   private static int screenToMapX(int x, int y, Frame frame) {
      return ((int[])frame.slots[3])[0] * (y * 4 + x * 8) >> 16;
   }

   private static void releaseResources2(Frame frame) {

      if (frame.slots[7] != null) {
         setIntArray0(5,getIntArray5(2,(
        		 Frame)frame.slots[7]),frame);
         frame.slots[7] = null;
      }
      releaseLinks(frame);
   }

   public static Frame appendBytes(byte[] text, Frame frame) {
      ensureCapacity(CityLogic.stringLength((byte[])frame.slots[0]) + CityLogic.stringLength(text), frame);
      byte[] buffer = (byte[])frame.slots[0];
      // Copies stringLength(text) + 1 bytes so the source's terminator lands at the new end,
      // writing from the old end of the destination.
      CityLogic.copyString(buffer, text, CityLogic.stringLength(buffer), 0, CityLogic.stringLength(text) + 1);
      return frame;
   }

   public static void setPercentLabel(byte index, int value, Frame frame) {
      if (value == -1)
      {
    	  setLabelTextAt(index, new Frame(11), frame);
      }
      else {
         // value * 100 / 100 equals value unless the product overflows an int.
         Frame text = new Frame(value * 100 / 100, 11);

         CityLogic.loadFrom(textFromChar((byte)37), text);

         setLabelTextAt(index, text, frame);
      }
   }
   public static void setActive2(boolean active, Frame frame) {
      int deactivated = 0;
      if (frame.mode == 1 && !active) {
         deactivated = 1;
      }
      boolean latched = false;
      if (deactivated != 0 || frame.flag != 0) {
         latched = true;
      }
      frame.flag = (short) (latched ? 1 : 0);
      frame.mode = (short) (active ? 1 : 0);
   }

   public static void clearStats(Frame frame) {
      ((short[])frame.slots[4])[0] = 0;
      if (frame.slots[5] != null) {
         clearStats((Frame)frame.slots[5]);
         frame.slots[5] = null;
      }
   }

   public static Frame getNodeAt(short n, int n2, Frame frame) {
      return (Frame)getOrCreateAt(n2 + n * 2,
                           (Frame)((Frame)frame.slots[3]).
                           slots[1]);
   }

   public static void createPanel(Frame frame) {
      initChildren(frame);
      frame.slots[7] =
    		  new Frame((Frame)((Frame)frame.
                                          slots[
                                                   13]).slots[6],
                                       119);
   }

   public static void closePanel(boolean redraw, Frame frame) {
      if (frame.slots[16] != null) {
         CityLogic.removeChild((Frame)frame.slots[16], frame);
         CityLogic.clearLinks((Frame)frame.slots[16]);
         frame.slots[16] = null;
      }
      if (redraw) {
         updateSoftKeys(frame);
      }
   }

   public static Frame selectChild(int index, Frame frame) {
      Frame child = ((Frame[])frame.slots[2])[index];
      if (1 != CityLogic.getInt(1, child)) {
         setIntArray0(1, 1, child);
      }
      CityLogic.seekTo(0, child);
      return ((Frame[])frame.slots[2])[index];
   }

   public static Frame deselectChild(int index, Frame frame) {
      Frame child = ((Frame[])frame.slots[2])[index];
      if (CityLogic.getInt(1, child) != 0) {
         setIntArray0(1, 0, child);
      }
      CityLogic.seekTo(0, child);
      return ((Frame[])frame.slots[2])[index];
   }

   public static void pushScreen(Frame screen, Frame frame) {
      CityLogic.appendChild(screen, (Frame)frame.slots[1]);
      attachChild(screen, (Frame)frame.slots[2]);
   }

   public static boolean isEmpty(Frame frame) {
      if (frame.kind != 11) {
         if (CityLogic.getInt(1, frame) == 0) {
            return true;
         }
         return false;
      }
      else {
         if (((byte[])frame.slots[0])[0] == 0) {
            return true;
         }
         return false;
      }
   }

   public static void addItem(short state, Frame frame) {
      Frame entry = getNodeAt(0, (Frame)frame.slots[7]);
      setPosition(CityLogic.getFirstNodeX(frame), state, entry);
      layout(frame);
   }

   private static void releaseLinks(Frame frame) {

      if (frame.state != 0) {

    	  Frame rootChild = CityLogic.getRootChild(CityLogic.getCityRoot());

         updateChain(null, (Frame)rootChild.slots[5]);
         updateChain(null, (Frame)rootChild.slots[3]);
      }
      CityLogic.resetState(frame);
   }

   public static void setBuildingState(byte state, Frame frame) {
      setIntArray2(0, 0, frame);
      frame.state = state;
      if (2 == state) {
         setIntArray2(0, CityLogic.getInt(1, getChild2c(
        		 getChild16(
        		 CityLogic.getCityRoot()))), frame);
      }
   }

   public static void addEntry(short level, Frame frame) {
      Frame entry = getNodeAt(0, (Frame)frame.slots[7]);
      setPosition(level, CityLogic.getFirstNodeY(frame), entry);
      layout(frame);
   }

   private static short[] copyShorts(short[] source, short[] target) {
      target[0] = source[0];
      target[1] = source[1];
      target[2] = source[2];
      target[3] = source[3];
      return target;
   }

   public static void setBounds(byte mode, int n, int n2,
		   int n3, int n4, Frame frame) {
      setIntArray0(1, n, frame);
      frame.mode = mode;
      setIntArray0(8, n2, frame);
      setIntArray0(6, n3, frame);
      setIntArray0(7, n4, frame);
   }

   private static void offsetRect(int dx, int dy, short[] rect) {
      rect[0] += (short)dx;
      rect[1] += (short)dy;
   }

   public static Frame getSharedInstance() {
      if (CityLogic.current.slots[2] == null) {
         CityLogic.current.slots[2] = new Frame(21);
      }
      return (Frame)CityLogic.current.slots[2];
   }

   public static boolean demolishAtCursor(Frame frame) {
      Frame entry = CityLogic.getLinked(CityLogic.getNext((Frame)frame.slots[2]));
      return demolishAt(getCursorCellX(entry), getCursorCellY(entry), frame);
   }

   public static boolean canAct(Frame frame) {
      boolean result = true;
      switch (frame.kind) {
         default: {
            if ((byte)frame.state == 2 || (byte)frame.state == 3) {
               result = true;
               break;
            }
            return false;
         }
         case 41: case 19: {
            return false;
         }
      }
      return result;
   }

   public static void initGrid(Frame frame) {
	   frame.slots[2] = new Frame[16];
	   setIntArray0(1, 32, frame);
	   frame.level = 0;
	   frame.mode = 0;
	   setIntArray0(3, 0, frame);
	   setIntArray0(4, 0, frame);
   }

   /**
    * Clears the bit and then sets it from value, so repeated calls with the same arguments leave
    * the same value; bit must lie in 0..31.
    */
   public static void setBitFlag(int bit, boolean value, Frame frame) {
      setIntArray0(0, CityLogic.getInt(0, frame) & ~(1 << bit), frame);
      int flags = CityLogic.getInt(0, frame);
      int bitValue;
      if (value) {
         bitValue = 1;
      }
      else {
         bitValue = 0;
      }
      setIntArray0(0, flags | bitValue << bit, frame);
   }

   private static int getValueEffect(byte index, Frame frame) {
      return CityLogic.getEntryValue(frame.level, index + 7,(Frame)frame.slots[3]);
   }

   /**
    * Initialiser of the pop-ups (kinds 81, 105, 108, 121, 139): the pop-up belongs to the frame
    * that opens it (slot 1: the city view, whose key collector holds it and whose runViewAction its
    * keys run); it starts in state 0 (int 1, stepSequence).
    */
   public static void initPopup(Frame owner, Frame popup) {
      popup.slots[1] = owner;
   }

   public static Frame joinText(Frame suffix, Frame prefix) {
      byte[] suffixBytes = (byte[])suffix.slots[0];
      Frame result = new Frame((byte[])prefix.
                                     slots[0]);
      appendBytes(suffixBytes, result);
      return result;
   }

   public static void setRect(short[] rect, Frame frame) {
      CityLogic.initRect(rect[0], rect[1], rect[2], rect[3], frame);
   }

   /**
    * Writes value big-endian into the first four bytes of the scratch buffer; 0x01020304 becomes
    * 01 02 03 04.
    */
   public static void writeInt(int value, Frame frame) {
      byte[] buffer = (byte[])frame.slots[2];
      buffer[0] = (byte)(0xFF & value >> 24);
      buffer[1] = (byte)(0xFF & value >> 16);
      buffer[2] = (byte)(0xFF & value >> 8);
      buffer[3] = (byte)(0xFF & value);
      CityLogic.writeBytes(buffer, 4, frame);
   }

   public static Frame findLeaf(Frame frame) {
      if (frame.kind != 102) {
         return findLeaf(getChild2c((Frame)frame.slots[2]));
      }
      return (Frame)frame.slots[5];
   }

// Static helpers that read, write and update frame slots, counters, flags and links.

    public static byte[] readBytes(int length, Frame frame)
    {
        byte[] bytes = new byte[length];
        CityLogic.readStream(bytes, 0, length, (Frame) frame.slots[2]);
        return bytes;
    }

    public static boolean hasNoOwner(Frame frame)
    {
        if (frame.slots[0] == null)
        {
            if (hasActiveChild(frame) || frame.slots[3] != null)
            {
                return true;
            }
        }

        return false;
    }

    public static void releaseSlot10(Frame frame)
    {
        if (frame.slots[10] != null)
        {
            CityLogic.removeChild((Frame) frame.slots[10], frame);
            CityLogic.clearLinks((Frame) frame.slots[10]);
            frame.slots[10] = null;
        }
    }

    private static void releaseSlot9(Frame frame)
    {
        if (frame.slots[9] != null)
        {
            CityLogic.removeChild((Frame) frame.slots[9], frame);
            CityLogic.clearLinks((Frame) frame.slots[9]);
            frame.slots[9] = null;
        }
    }

    public static void initPanel(boolean enabled, Frame frame)
    {
        CityLogic.clearEntry(frame);
        Frame panel = new Frame(114);
        frame.slots[5] = panel;
        CityLogic.setShort(5, (short)(enabled ? 1 : 0), frame);
    }

    public static byte[] readWriteRecord(Frame frame, byte[] data, int length, boolean write)
    {
        String storeName = toText(frame);
        RecordStore store = null;
        byte[] result = data;
        storeName.length();

        if (write)
        {
            try
            {
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Throwable ignored) {}
        }

        try
        {
            store = RecordStore.openRecordStore(storeName, write);

            if (write)
            {
                if (length == -1)
                {
                    length = data.length;
                }

                store.addRecord(data, 0, length);
            }
            else
            {
                result = store.getRecord(store.getNextRecordID() - 1);
            }
        }
        catch (Throwable ignored) {}

        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Throwable ignored) {}

        return result;
    }

    private static byte getBuildingGroup(Frame frame)
    {
        return (byte)CityLogic.getEntryValue(frame.level, 0, (Frame) frame.slots[3]);
    }

    private static void addToValueTotal(byte index, int amount, Frame frame)
    {
        ((int[]) frame.slots[5])[index] = ((int[]) frame.slots[5])[index] + amount;
    }

    public static boolean isIdle(Frame frame)
    {
        if (frame.state == 0)
        {
            if (CityLogic.getInt(1, getChild2c((Frame) frame.slots[14])) == 0)
            {
                return true;
            }
        }

        return false;
    }

    public static void drawOrQueue(int x, int y, int anchor, boolean immediate, Frame frame)
    {
        if (frame.kind != 96)
        {
            if (frame.mode == 0)
            {
                CityLogic.centerOn(x, y, anchor, immediate, frame);
            }
        }
        else
        {
            CityLogic.centerOn(x, y, anchor, immediate, frame);
        }
    }

    public static int getFootprintSize(Frame frame)
    {
        short kind = frame.kind;

        if (kind != 41 && kind != 19)
        {
            return getTypeSize(frame.level, (Frame) frame.slots[3]);
        }

        return -1;
    }

    public static void setByteBits(int byteIndex, byte value, Frame frame)
    {
        int shift = byteIndex << 3;
        setIntArray0(0, ~(255 << shift) & CityLogic.getInt(0, frame), frame);
        setIntArray0(0, (value & 255) << shift | CityLogic.getInt(0, frame), frame);
    }

    public static int stepToward(int from, int to, Frame frame)
    {
        int distance = to - from;

        if (distance < 0)
        {
            distance = -distance;
        }

        byte divisor = 3;
        int step;
        step = 0;

        int amount = distance / divisor;

        if (1 > amount)
        {
            amount = 1;
        }

        if (from != to)
        {
            if (from < to)
            {
                step = amount;
            }
            else
            {
                step = -amount;
            }
        }

        return from + step;
    }

    public static void activateSelectedChild(Frame frame)
    {
        for (int i = 0; i < getIntArray6(1, frame); ++i)
        {
            Frame child = ((Frame[]) frame.slots[7])[i];
            boolean selected;

            if (i == getIntArray6(0, frame))
            {
                selected = true;
            }
            else
            {
                selected = false;
            }

            setActive(selected, child);
        }
    }

    private static boolean isSoundOn(Frame frame)
    {
        if (frame.kind != 162)
        {
            return isSoundOn(CityLogic.getAudioSettings(CityLogic.getCityRoot()));
        }
        else
        {
            return frame.flag != 0;
        }
    }

    public static void sendExitEventOnce()
    {
        Frame root = CityLogic.getCityRoot();

        if (getShortArray0(7, root) == 0)
        {
            Frame child = (Frame) root.slots[7];

            if (child != null)
            {
                CityLogic.sendEvent(child, -116, -1, child);
            }

            CityLogic.setShort(7, (short)1, root);
        }
    }

    public static boolean isActive(Frame frame)
    {
        if (frame.kind != 69)
        {
            if (frame.flag == 0)
            {
                return false;
            }
        }
        else if (frame.flag == 0)
        {
            return false;
        }

        return true;
    }

    private static void initList7(Frame frame)
    {
        CityLogic.initChildren(frame);
        frame.slots[7] = getOrCreateAt(-1, (Frame) frame.slots[4]);
    }

    public static void setPosition(short level, short state, Frame frame)
    {
        setRedrawFlag(true, CityLogic.getCityRoot());
        frame.level = level;
        frame.state = state;
        CityLogic.applyUpdate(frame);
        setRedrawFlag(true, CityLogic.getCityRoot());
    }

    public static void resetState2(Frame frame)
    {
        if (frame.flag != 0)
        {
            frame.flag = 0;
        }

        setIntArray0(0, 0, frame);
        CityLogic.removeEntry((Frame) frame.slots[1]);
    }

    public static boolean isReady4(Frame frame)
    {
        if ((byte)frame.mode == 4)
        {
            if (frame.slots[5] != null)
            {
                if (CityLogic.isSatisfied((Frame) frame.slots[5]))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static void playEffect(byte value)
    {
        playSound(value, false, CityLogic.getAudioSettings(CityLogic.getCityRoot()));
    }

    public static void addCount(int value, Frame frame)
    {
        if (frame.kind != 128)
        {
            setIntArray0(3, value, frame);
        }
        else
        {
            setIntArray0(0, value, frame);
        }
    }

    public static void resetShownScores(Frame frame)
    {
        for (int i = 0; i <= 4; ++i)
        {
            ((int[]) frame.slots[3])[i] = 101;
        }

        for (int i = 5; i <= 9; ++i)
        {
            ((int[]) frame.slots[3])[i] = -1;
        }
    }

    private static void setLabelTextAt(byte index, Frame child, Frame parent)
    {
        Frame target;

        if (1 < index)
        {
            target = ((Frame[]) parent.slots[13])[index - 1];
        }
        else
        {
            target = ((Frame[]) parent.slots[13])[index];
        }

        CityLogic.setLabelText(child, target);
    }

    public static int getCountValue(Frame frame)
    {
        if (frame.kind != 170)
        {
            return CityLogic.getStat(1, frame);
        }
        else
        {
            return CityLogic.getInt(3, frame);
        }
    }

    public static boolean isVibrationOn(Frame frame)
    {
        if (frame.kind != 162)
        {
            return isVibrationOn(CityLogic.getAudioSettings(CityLogic.getCityRoot()));
        }
        else
        {
            return CityLogic.isOpen(CityLogic.getAuxFrame());
        }
    }

    public static void startItem(Frame frame)
    {
        setActive(false, (Frame) frame.slots[1]);
        frame.flag = 1;
        CityLogic.applyZoneChange((Frame) frame.slots[2]);
    }

    public static void recordVisit(Frame frame)
    {
        setIntArray2(1, CityLogic.getStat(1, frame) + 1, frame);
        ((short[]) frame.slots[4])[0] = 1;
    }

    private static void incrementLimited(int times, Frame frame)
    {
        for (int i = 0; i < times; ++i)
        {
            if (500 > CityLogic.getInt(3, frame))
            {
                setIntArray0(3, CityLogic.getInt(3, frame) + 1, frame);
            }
        }
    }

    public static Object getOrCreateAt(int index, Frame frame)
    {
        // -1 takes the next free index and advances the counter
        if (index == -1)
        {
            index = CityLogic.getInt(1, frame);
            setIntArray0(1, index + 1, frame);
        }

        return ((Object[]) frame.slots[4])[index];
    }

    public static void evictExcess(Frame frame)
    {
        int remainder = CityLogic.getStat(1, frame) - getCapacity(frame);

        if (getBuildingGroup(frame) != 1)
        {
            if (remainder > 0)
            {
                removeMatches(frame, remainder, CityLogic.getNext(getCurrentDistrict()));
            }
        }
    }

    public static boolean isNegative(short key, Frame frame)
    {
        if ((byte)CityLogic.getEntryValue(key, 4, frame) < 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean containsFocus(Frame frame)
    {
        return CityLogic.isDescendant((Frame) CityLogic.getCityRoot().slots[6], frame);
    }

    public static boolean runGameCommand(int index)
    {
        return handleCommand(index, (Frame) CityLogic.getCityRoot().slots[14]);
    }

    private static Frame findPrevious(Frame target, Frame list)
    {
        Frame previous = null;
        Frame current;

        for (current = (Frame) list.slots[4]; current != null && target != current; current = (Frame) current.slots[1])
        {
            previous = current;
        }

        return previous;
    }

    private static void releaseFrame(Frame2 sound)
    {
        sound.enabled = false;

        if (sound.owner == null)
        {
            return;
        }

        Frame frame = getSharedInstance();
        CityLogic.clearIntEntry(sound.owner.key, frame);
    }

    public static int getExtent(Frame frame)
    {
        if (frame.kind != 96)
        {
            return CityLogic.getHighWord(frame) + CityLogic.getInt(4, frame);
        }
        else
        {
            return CityLogic.getHighWord(frame);
        }
    }

    public static boolean isBlocked(Frame frame)
    {
        byte flags = getChosenTypeEffect(getChild2b(frame));

        byte level = CityLogic.classifyLevel(findLeaf(frame));

        if (flags == 0 || flags == 1 && level >= 0 || flags == -1 && level <= 0 || flags < -1 && level <= flags || flags > 1 && level >= flags)
        {
            return true;
        }

        return false;
    }

    public static Frame getNodeAt(int index, Frame frame)
    {
        Frame node = (Frame) frame.slots[4];

        for (int i = 0; i < index; ++i)
        {
            node = (Frame) node.slots[1];
        }

        return node;
    }

    public static int getCursorCellY(Frame frame)
    {
        return CityLogic.skipsOccupied(frame) ? getCellY((Frame) frame.slots[2]) : CityLogic.getInt(1, frame);
    }

    public static int getWidthWithOffset(Frame frame)
    {
        if (frame.kind != 96)
        {
            return getHighBits(frame) + CityLogic.getInt(5, frame);
        }
        else
        {
            return getHighBits(frame);
        }
    }

    public static int getCursorCellX(Frame frame)
    {
        return CityLogic.skipsOccupied(frame) ? CityLogic.getState((Frame) frame.slots[2]) : CityLogic.getInt(0, frame);
    }

    public static void detachWork(Link link)
    {
        Frame work = link.work;
        setIntArray2(1, CityLogic.getStat(1, work) - 1, work);
        link.work = null;
        clampValue(link);
    }

    public static void detachHome(Link link)
    {
        Frame home = link.home;
        setIntArray2(1, CityLogic.getStat(1, home) - 1, home);
        link.home = null;
        CityLogic.capHomelessMood(link);
    }

    private static int writeString(String text, byte[] buffer, int offset)
    {
        int length = text.length();

        for (int i = 0; i < length; ++i)
        {
            char ch = text.charAt(i);
            buffer[offset] = (byte)(ch >>> 8);
            int next = offset + 1;
            offset = next + 1;
            buffer[next] = (byte)(ch & 255);
        }

        return offset;
    }

    public static void attachChild2(Frame child, Frame frame)
    {
        frame.slots[1] = child;
        setIntArray0(1, 0, frame);
        setIntArray0(0, 3, frame);
    }

    public static boolean isClearAndEmpty(Frame frame)
    {
        if (!CityController.isFlagSet(CityLogic.getFirst((Frame) frame.slots[4])))
        {
            if ((byte)frame.level == 0)
            {
                return true;
            }
        }

        return false;
    }

    public static void closeStream(Frame frame)
    {
        try
        {
            ((InputStream) frame.slots[3]).close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        frame.slots[3] = null;
    }

    private static void updateAll(Frame frame)
    {
        for (int i = 0; i < getIntArray6(0, frame); ++i)
        {
            bindResources(((Frame[]) frame.slots[8])[i]);
        }
    }

    public static boolean isSet(Frame frame)
    {
        return CityLogic.hasEntryType(frame.level, (byte)1, (Frame) frame.slots[3]);
    }

    private static boolean canPlace(int x, int y, Frame frame)
    {
        if (!CityLogic.isInPlayArea(x, y) || !CityLogic.isFlagged(frame) && !CityLogic.isInPlayArea(x - CityLogic.computeSize(frame) + 1, y - CityLogic.computeSize(frame) + 1))
        {
            return false;
        }

        return true;
    }

    public static void resetFlag9(Frame frame)
    {
        CityLogic.initScreen(frame);
        ((short[]) frame.slots[9])[0] = 0;
    }

    public static void setMode(int index, Frame frame)
    {
        if (frame.kind != 115)
        {
            CityLogic.setBaseMode(index, frame);
        }
        else
        {
            CityLogic.setBaseMode(index, frame);
            setCollapsed(false, frame);
        }
    }

    public static int cellScreenX(int x, int y)
    {
        return (x << 3) - (y << 2);
    }

    public static void initWith(Frame parent, short level, int flag, int mode, Frame frame)
    {
        initWithDims(level, flag, mode, frame);
        frame.slots[3] = parent;
        frame.state = 0;
    }

    public static void decrementCounter2(Frame frame)
    {
        setIntArray0(2, CityLogic.getInt(2, frame) - 1, frame);
    }

    public static Frame getChild2(Frame frame)
    {
        return (Frame)frame.slots[2];
    }

    public static void attachTo(Frame target, Frame frame)
    {
        setIntArray0(0, 1, frame);
        frame.slots[5] = target;
        CityLogic.buildLayout(frame);
    }

    public static void releaseSound(Frame frame)
    {
        releaseFrame((Frame2) frame.slots[0]);
        CityLogic.setSound((Frame2)null, frame);
    }

    public static void setChildAnimFrame(int index, int value, Frame frame)
    {
        updateAnimFrame(value, ((Frame[]) frame.slots[10])[index]);
    }

    public static void setPair(int flag, int mode, Frame frame)
    {
        frame.flag = (short)flag;
        frame.mode = (short)mode;
    }

    public static void initTimedScreen(int value, Frame frame)
    {
        initGrid(frame);
        frame.level = 1;
        setIntArray0(5, value, frame);
    }

    public static boolean isEnabled(Frame frame)
    {
        if (frame.mode != 0)
        {
            if (3 == CityLogic.getInt(1, frame))
            {
                return true;
            }
        }

        return false;
    }

    public static int readInt(Frame frame)
    {
        return CityLogic.readShort(frame) << 16 & -65536 | CityLogic.readShort(frame) & '\uffff';
    }

    public static Frame textFromString(String text)
    {
        byte[] bytes = text.getBytes();
        Frame context = new Frame(11);
        CityLogic.setText(bytes, 0, bytes.length, context);
        return context;
    }

    private static int getShownNumber(short key, Frame frame)
    {
        return CityLogic.getEntryValue(key, 5, frame);
    }

    public static short getEnd(Frame frame)
    {
        return (short)(frame.state + frame.mode - 1);
    }

    public static Frame getDescriptionText(short key, Frame frame)
    {
        return lookupEntry(key, 37, frame);
    }

    public static int getTypeSize(short key, Frame frame)
    {
        return CityLogic.getEntryValue(key, 1, frame);
    }

    public static void clipGraphics(int x, int y, int width, int height, Frame frame)
    {
        ((Graphics)frame.slots[2]).setClip(x, y, width, height);
    }

    public static boolean hasIndex(int index)
    {
        if (CityLogic.sounds.size() <= index)
        {
            return false;
        }
        else if (index < 0)
        {
            return false;
        }
        else if (CityLogic.sounds.elementAt(index) == null)
        {
            return false;
        }

        return true;
    }

    private static int getHighBits(Frame frame)
    {
        return CityLogic.getInt(1, frame) >> 16;
    }

    public static void initChild12(Frame frame)
    {
        CityLogic.initScreen(frame);
        frame.slots[12] = new Frame(136);
    }

    public static boolean testBit(int bit, Frame frame)
    {
        if ((CityLogic.getInt(0, frame) >> bit & 1) == 1)
        {
            return true;
        }

        return false;
    }

    public static void initChild8(Frame frame)
    {
        CityLogic.resetOrigin(frame);
        frame.slots[8] = new Frame(152);
    }

    public static int getFirstValue(Frame2 sound)
    {
        return sound.table.values[0];
    }

    private static boolean isOutOfRange(byte value)
    {
        int inRange;

        if (value >= 0 && value <= 27)
        {
            inRange = 1;
        }
        else
        {
            inRange = 0;
        }

        if (inRange == 0)
        {
            return true;
        }

        return false;
    }

    public static Frame textFromChar(byte value)
    {
        byte[] bytes = new byte[] {value, 0};
        return new Frame(bytes);
    }

    public static void setRedrawFlag(boolean flag, Frame frame)
    {
        CityLogic.setShort(6, (short)(flag ? 1 : 0), frame);
    }

    public static Frame getChild16(Frame frame)
    {
        return (Frame)frame.slots[16];
    }

    public static Frame getChild22(Frame frame)
    {
        return (Frame)frame.slots[22];
    }

    public static void setChildAt(Frame child, int index, Frame frame)
    {
        ((Frame[]) frame.slots[1])[index] = child;
    }

    public static Frame getChild2b(Frame frame)
    {
        return (Frame)frame.slots[2];
    }

    public static Frame newWithChild(int index, Frame frame)
    {
        return new Frame(index, loadResource(index, (byte)1, frame));
    }

    public static Frame getChild2c(Frame frame)
    {
        return (Frame)frame.slots[2];
    }

    public static void selectIndex(int index, Frame frame)
    {
        setCurrentIndex(index, false, frame);
    }

    public static Frame getChild15(Frame frame)
    {
        return (Frame)frame.slots[15];
    }

    public static void resetAndSetDirty(Frame frame)
    {
        CityLogic.activate(frame);
        CityLogic.setShort(2, (short)-1, frame);
    }

    public static void clampValue(Link link)
    {
        if (findLevel(link.mood) > 3)
        {
            link.mood = (short) lookupValue((byte)0, (byte)3);
        }
    }

    /**
     * Follows kindTable links from start until it reaches target, with -1 ending the chain. If
     * start already equals target, the result is true even when both are -1. A cycle without
     * target never ends.
     */
    public static boolean existsInChain(short start, short target)
    {
        short[] chain = CityLogic.kindTable;

        while (start != target)
        {
            if (start == -1)
            {
                return false;
            }

            start = chain[start];
        }

        return true;
    }

    private static void initWithDims(short level, int flag, int mode, Frame frame)
    {
        setPair(flag, mode, frame);
        frame.level = level;
    }

    public static boolean hasItems(Frame frame)
    {
        return frame.mode != 0;
    }

    public static void activateWithParent(Frame source, Frame frame)
    {
        CityLogic.activate(frame);
        updateChain(source, frame);
        moveToHead(frame);
    }

    public static void setNumberLabel(int size, Frame frame)
    {
        setLabelTextAt((byte)0, new Frame(size, 11), frame);
    }

    public static byte getLevelByte(Frame frame)
    {
        return (byte)frame.level;
    }

    public static boolean isFlagSet(Frame frame)
    {
        return frame.flag != 0;
    }

    public static void setChosenType(short value, Frame frame)
    {
        CityLogic.setShort(0, value, frame);
    }

    public static void setCommand(byte value, Frame frame)
    {
        CityLogic.setShort(8, value, frame);
    }

    public static byte findLevel(int value)
    {
        int level;
        for (level = 6; value < lookupValue((byte)0, (byte)level); --level)
        {
            ;
        }

        return (byte)level;
    }

    public static short getFrameHeight(Frame frame)
    {
        return frame.mode;
    }

    public static int getCellY(Frame frame)
    {
        return frame.mode;
    }

    public static int getIntField2(Frame frame)
    {
        return CityLogic.getInt(2, frame);
    }

    public static short getChosenType(Frame frame)
    {
        return getShortArray0(0, frame);
    }

    public static short getBuildingType(Frame frame)
    {
        return frame.level;
    }

    public static short getX(Frame frame)
    {
        return frame.level;
    }

    public static boolean readBoolean(Frame frame)
    {
        if (readByte(frame) != 0)
        {
            return true;
        }
        else return false;
    }

    public static short getSpriteOffsetX(int index, Table table)
    {
        return table.values[(index << 3) + 4];
    }

    public static short getSpriteWidth(int index, Table table)
    {
        return table.values[(index << 3) + 2];
    }

    public static short getSpriteHeight(int index, Table table)
    {
        return table.values[(index << 3) + 3];
    }

    public static Frame getCurrentDistrict()
    {
        return getChild2b(getChild2c(getChild16(CityLogic.getCityRoot())));
    }

    public static void setIntArray2(int index, int value, Frame frame)
    {
        ((int[])frame.slots[2])[index]= value;
    }

    public static void setIntArray5(int index, int value, Frame frame)
    {
        ((int[])frame.slots[5])[index]= value;
    }

    public static void setIntArray0(int index, int value, Frame frame)
    {
        ((int[])frame.slots[0])[index]= value;
    }

    public static void setIntArray1(int index, int value, Frame frame)
    {
        ((int[])frame.slots[1])[index]= value;
    }

    public static short getShortArray0(int index, Frame frame)
    {
        return ((short[])frame.slots[0])[index];
    }

    public static int getIntArray6(int index, Frame frame)
    {
        return ((int[])frame.slots[6])[index];
    }

    public static int getIntArray5(int index, Frame frame)
    {
        return ((int[])frame.slots[5])[index];
    }

    public static int getIntArray1(int index, Frame frame)
    {
        return ((int[])frame.slots[1])[index];
    }

    /**
     * Binds a frame's child frames and resources according to its kind.
     */
    public static void bindResources(Frame frame) {
        switch (frame.kind) {
            case 2:
                {
                    prepareLinks(frame);
                    Frame label = (Frame) getOrCreateAt(4, (Frame) frame.slots[4]);
                    ((Frame) frame.slots[10]).slots[7] = label;
                    attachTo((Frame) getOrCreateAt(5, (Frame) frame.slots[4]), (Frame) frame.slots[10]);
                    refreshStatus(frame);
                    break;
                }
            case 8:
                {
                    // The three children are dispatched first, in this order, so their own slots
                    // are filled before this frame reads resources from slots[12].
                    bindResources((Frame) frame.slots[6]);
                    bindResources((Frame) frame.slots[10]);
                    bindResources((Frame) frame.slots[8]);
                    Frame first = (Frame) getOrCreateAt(1, (Frame) frame.slots[12]);
                    frame.slots[17] = first;
                    Frame second = (Frame) getOrCreateAt(2, (Frame) frame.slots[12]);
                    frame.slots[13] = second;
                    Frame third = (Frame) getOrCreateAt(37, (Frame) frame.slots[12]);
                    frame.slots[16] = third;
                    Frame fourth = (Frame) getOrCreateAt(38, (Frame) frame.slots[12]);
                    frame.slots[15] = fourth;
                    break;
                }
            case 18:
                initList7(frame);
                break;
            case 20:
                {
                    byte[] source = (byte[]) getOrCreateAt(0, (Frame) frame.slots[8]);
                    // The source is read as a 71 by 96 grid in row-major order, so it must hold at
                    // least 6816 bytes (71 * 96), and the slots at slots[2] and slots[1] must be
                    // arrays of at least that length. Index 6815 is the last cell, row 70 column
                    // 95.
                    for (int i = 0; i < 71; i++) {
                        int rowStart = i * 96;
                        for (int j = 0; j < 96; j++) {
                            int index = rowStart + j;
                            byte val = source[index];
                            // these value ranges are all mapped onto 28
                            if (95 <= val && val <= 97) {
                                val = 28;
                            } else if (31 <= val && val <= 42) {
                                val = 28;
                            } else if (98 <= val && val <= 100) {
                                val = 28;
                            }
                            ((byte[]) frame.slots[2])[index] = val;
                            ((boolean[]) frame.slots[1])[index] = !(val >= 0 && val <= 27 || val >= 30 && val <= 30);
                        }
                    }
                    // Once the grid is copied the map resource goes back to the resource manager;
                    // slots[8] and slots[7] are cleared only after the copy and the hand-back
                    // have used them.
                    Frame root = getChild15(CityLogic.getCityRoot());
                    CityLogic.returnResource((Frame) frame.slots[7], root);
                    frame.slots[8] = null;
                    frame.slots[7] = null;
                    break;
                }
            case 26:
                bindResources((Frame) frame.slots[3]);
                break;
            case 35:
                {
                    initList7(frame);
                    Frame source = (Frame) frame.slots[4];
                    Frame first = (Frame) getOrCreateAt(1, source);
                    frame.slots[10] = first;
                    Frame second = (Frame) getOrCreateAt(2, source);
                    ((Frame) frame.slots[11]).slots[7] = second;
                    break;
                }
            case 37:
            case 54:
            case 78:
            case 142:
            case 147:
                CityLogic.initChildren(frame);
                break;
            case 44:
            case 90:
            case 130:
                initList7(frame);
                break;
            case 51:
                bindResources((Frame) frame.slots[6]);
                break;
            case 53:
                {
                    // Resources 0..14 fill the array at slots[1] one to one, so that array needs at
                    // least 15 entries; resource 15 goes separately into slots[0].
                    for (int i = 0; i < 15; i++) {
                        ((Table[]) frame.slots[1])[i] = (Table) getOrCreateAt(i, (Frame) frame.slots[3]);
                    }
                    Table last = (Table) getOrCreateAt(15, (Frame) frame.slots[3]);
                    frame.slots[0] = last;
                    break;
                }
            case 56:
                updateAll(frame);
                break;
            case 57:
            case 72:
                break;
            case 62:
                {
                    updateAll(frame);
                    Frame child = (Frame) getOrCreateAt(3, (Frame) frame.slots[10]);
                    frame.slots[11] = child;
                    for (int i = 0; i < 7; i++) {
                        ((Frame[]) frame.slots[12])[i] = (Frame) getOrCreateAt(4 + i, (Frame) frame.slots[10]);
                    }
                    break;
                }
            case 68:
                {
                    initPointers(frame);
                    if (frame.slots[8] != null) {
                        release((Frame) frame.slots[8]);
                        frame.slots[8] = null;
                    }
                    // Any earlier copy in slots[8] is released first so that calling bindResources again
                    // replaces the copy instead of leaving the old one bound.
                    Frame copy = new Frame((Frame) frame.slots[7], 49);
                    frame.slots[8] = copy;
                    break;
                }
            case 70:
                {
                    Frame child = (Frame) getOrCreateAt(0, (Frame) ((Frame) frame.slots[1]).slots[1]);
                    frame.slots[3] = child;
                    break;
                }
            case 76:
                {
                    prepareLinks(frame);
                    Frame label = (Frame) getOrCreateAt(2, (Frame) frame.slots[4]);
                    ((Frame) frame.slots[10]).slots[7] = label;
                    attachTo((Frame) getOrCreateAt(3, (Frame) frame.slots[4]), (Frame) frame.slots[10]);
                    break;
                }
            case 88:
                linkPair(frame);
                break;
            case 92:
                for (int i = 0; i < 2; i++) {
                    ((Table[]) frame.slots[4])[i] = (Table) getOrCreateAt(0 + i, (Frame) frame.slots[8]);
                }
                break;
            case 97:
            case 153:
                CityLogic.initChildren(frame);
                break;
            case 102:
                bindResources((Frame) frame.slots[1]);
                break;
            case 115:
                {
                    Frame[] entries = new Frame[getIntArray6(1, frame)];
                    frame.slots[7] = entries;
                    Frame source = (Frame) ((Frame) frame.slots[11]).slots[1];
                    for (int i = 0; i < getIntArray6(1, frame); i++) {
                        ((Frame[]) frame.slots[7])[i] = (Frame) getOrCreateAt(12 + i, source);
                    }
                    // The arrays at slots[10] and slots[13] are not resized here, so they must
                    // already hold at least the counts from getIntArray6(2, frame) and
                    // getIntArray6(4, frame).
                    for (int i = 0; i < getIntArray6(2, frame); i++) {
                        ((Frame[]) frame.slots[10])[i] = (Frame) getOrCreateAt(20 + i, source);
                    }
                    for (int i = 0; i < getIntArray6(4, frame); i++) {
                        ((Frame[]) frame.slots[13])[i] = (Frame) getOrCreateAt(26 + i, source);
                    }
                    Frame child34 = (Frame) getOrCreateAt(34, source);
                    frame.slots[12] = child34;
                    for (int i = 0; i < 3; i++) {
                        ((Frame[]) frame.slots[9])[i] = (Frame) getOrCreateAt(30 + i, source);
                    }
                    Frame child35 = (Frame) getOrCreateAt(35, source);
                    frame.slots[8] = child35;
                    Frame child33 = (Frame) getOrCreateAt(33, (Frame) ((Frame) frame.slots[11]).slots[1]);
                    frame.slots[14] = child33;
                    // The previous copy in slots[15] is released before a new one is built from
                    // slots[14], so the copy always tracks the child just stored at resource 33.
                    if (frame.slots[15] != null) {
                        release((Frame) frame.slots[15]);
                        frame.slots[15] = null;
                    }
                    Frame copy = new Frame((Frame) frame.slots[14], 49);
                    frame.slots[15] = copy;
                    break;
                }
            case 118:
                {
                    for (int i = 0; i < 7; i++) {
                        ((Frame[]) frame.slots[1])[i] = (Frame) getOrCreateAt(0 + i, (Frame) frame.slots[3]);
                    }
                    Frame last = (Frame) getOrCreateAt(7, (Frame) frame.slots[3]);
                    frame.slots[0] = last;
                    break;
                }
            case 124:
                {
                    Frame child2 = (Frame) getOrCreateAt(2, (Frame) frame.slots[7]);
                    frame.slots[11] = child2;
                    Frame child3 = (Frame) getOrCreateAt(3, (Frame) frame.slots[7]);
                    frame.slots[8] = child3;
                    // Resources 5..16 fill the 12-entry array at slots[9]; resource 4 is fetched
                    // after these and resource 0 before the chain update.
                    for (int i = 0; i < 12; i++) {
                        ((Frame[]) frame.slots[9])[i] = (Frame) getOrCreateAt(5 + i, (Frame) frame.slots[7]);
                    }
                    Frame child1 = (Frame) getOrCreateAt(1, (Frame) frame.slots[7]);
                    frame.slots[10] = child1;
                    Frame child0 = (Frame) getOrCreateAt(0, (Frame) frame.slots[7]);
                    frame.slots[13] = child0;
                    // updateChain runs after slots[13] holds resource 0 and before the copy in
                    // slots[14] is rebuilt from it, so the copy reflects the updated chain.
                    updateChain(frame, (Frame) frame.slots[13]);
                    Frame child4 = (Frame) getOrCreateAt(4, (Frame) frame.slots[7]);
                    frame.slots[12] = child4;
                    if (frame.slots[14] != null) {
                        release((Frame) frame.slots[14]);
                        frame.slots[14] = null;
                    }
                    Frame copy = new Frame((Frame) frame.slots[13], 49);
                    frame.slots[14] = copy;
                    break;
                }
            case 125:
                {
                    updateAll(frame);
                    Frame child39 = (Frame) getOrCreateAt(39, (Frame) frame.slots[10]);
                    frame.slots[11] = child39;
                    Frame child40 = (Frame) getOrCreateAt(40, (Frame) frame.slots[10]);
                    frame.slots[12] = child40;
                    Frame child42 = (Frame) getOrCreateAt(42, (Frame) frame.slots[10]);
                    frame.slots[15] = child42;
                    Frame child41 = (Frame) getOrCreateAt(41, (Frame) frame.slots[10]);
                    frame.slots[13] = child41;
                    ((Frame) frame.slots[14]).slots[7] = frame.slots[12];
                    break;
                }
            case 127:
                {
                    CityLogic.initChildren(frame);
                    Table handle = (Table) getOrCreateAt(11, (Frame) frame.slots[4]);
                    Frame child = (Frame) frame.slots[13];
                    // The child's previous slots[7] is captured before dispatching the child, so
                    // the combined frame in slots[9] holds the value from before that bindResources call.
                    Frame base = CityLogic.getLinked(CityLogic.getNext(getChild16(CityLogic.getCityRoot())));
                    Frame previous = (Frame) child.slots[7];
                    Frame combined = new Frame(base, previous, handle);
                    child.slots[9] = combined;
                    CityLogic.bindMapView(frame);
                    // The child is dispatched only after its slots[9] is set, and activation of
                    // slots[11] comes last.
                    bindResources((Frame) frame.slots[13]);
                    CityLogic.activate((Frame) frame.slots[11]);
                    break;
                }
            case 132:
                {
                    prepareLinks(frame);
                    Frame label = (Frame) getOrCreateAt(2, (Frame) frame.slots[4]);
                    ((Frame) frame.slots[11]).slots[7] = label;
                    Frame derived = CityLogic.derive(0, (Frame) getOrCreateAt(1, (Frame) frame.slots[4]));
                    frame.slots[10] = derived;
                    break;
                }
            case 135:
                {
                    Resource resource = (Resource) getOrCreateAt(12, (Frame) ((Frame) frame.slots[3]).slots[1]);
                    frame.slots[2] = resource;
                    break;
                }
            case 140:
                bindResources((Frame) frame.slots[2]);
                break;
            case 143:
                initPointers(frame);
                break;
            case 144:
                {
                    linkPair(frame);
                    Frame child = (Frame) getOrCreateAt(21, (Frame) frame.slots[4]);
                    frame.slots[13] = child;
                    break;
                }
            case 146:
                {
                    initList7(frame);
                    Frame label = (Frame) getOrCreateAt(2, (Frame) frame.slots[4]);
                    ((Frame) frame.slots[9]).slots[7] = label;
                    attachTo((Frame) getOrCreateAt(3, (Frame) frame.slots[4]), (Frame) frame.slots[9]);
                    CityLogic.buildAboutText(frame);
                    break;
                }
            case 155:
                {
                    updateAll(frame);
                    Frame source = (Frame) frame.slots[10];
                    Frame child0 = (Frame) getOrCreateAt(0, source);
                    frame.slots[27] = child0;
                    Frame child2 = (Frame) getOrCreateAt(2, source);
                    frame.slots[18] = child2;
                    Frame child1 = (Frame) getOrCreateAt(1, source);
                    frame.slots[29] = child1;
                    Frame child4 = (Frame) getOrCreateAt(4, source);
                    frame.slots[28] = child4;
                    Frame child10 = (Frame) getOrCreateAt(10, source);
                    frame.slots[20] = child10;
                    Frame child21 = (Frame) getOrCreateAt(21, source);
                    frame.slots[13] = child21;
                    for (int i = 0; i < 5; i++) {
                        ((Frame[]) frame.slots[26])[i] = (Frame) getOrCreateAt(5 + i, source);
                    }
                    Frame child11 = (Frame) getOrCreateAt(11, source);
                    frame.slots[12] = child11;
                    // Each pass fills the same index of three arrays, from resources 12..14,
                    // 15..17 and 18..20, so each array at slots[30], slots[15] and slots[14] needs at
                    // least 3 entries.
                    for (int i = 0; i < 3; i++) {
                        ((Frame[]) frame.slots[30])[i] = (Frame) getOrCreateAt(12 + i, source);
                        ((Frame[]) frame.slots[15])[i] = (Frame) getOrCreateAt(15 + i, source);
                        ((Frame[]) frame.slots[14])[i] = (Frame) getOrCreateAt(18 + i, source);
                    }
                    Frame child22 = (Frame) getOrCreateAt(22, source);
                    frame.slots[11] = child22;
                    Frame child25 = (Frame) getOrCreateAt(25, source);
                    frame.slots[21] = child25;
                    Frame child24 = (Frame) getOrCreateAt(24, source);
                    frame.slots[22] = child24;
                    Frame child23 = (Frame) getOrCreateAt(23, source);
                    frame.slots[23] = child23;
                    Frame bar = (Frame) frame.slots[19];
                    bar.slots[7] = frame.slots[27];
                    // The title bar's row (kind 42: title, icon and content cells over the panel)
                    // that setOwner moves into the panel's button place (slot 29).
                    bar.slots[1] = new Frame((Frame) frame.slots[27], bar.mode != 0, bar.flag != 0, 42);
                    break;
                }
            case 164:
                {
                    updateAll(frame);
                    Frame source = (Frame) frame.slots[10];
                    Frame selected = (Frame) getOrCreateAt(getIntArray6(2, frame), source);
                    frame.slots[13] = selected;
                    Frame child1 = (Frame) getOrCreateAt(1, source);
                    frame.slots[14] = child1;
                    Frame child0 = (Frame) getOrCreateAt(0, source);
                    frame.slots[11] = child0;
                    ((Frame) frame.slots[12]).slots[7] = frame.slots[11];
                    break;
                }
            case 167:
                {
                    for (int i = 0; i < 15; i++) {
                        ((Frame[]) frame.slots[1])[i] = (Frame) getOrCreateAt(i, (Frame) frame.slots[4]);
                    }
                    Frame last = (Frame) getOrCreateAt(15, (Frame) frame.slots[4]);
                    frame.slots[0] = last;
                    break;
                }
            case 169:
                {
                    prepareLinks(frame);
                    Frame child1 = (Frame) getOrCreateAt(1, (Frame) frame.slots[4]);
                    frame.slots[10] = child1;
                    Frame child2 = (Frame) getOrCreateAt(2, (Frame) frame.slots[4]);
                    frame.slots[9] = child2;
                    Frame template = (Frame) getOrCreateAt(4, (Frame) frame.slots[4]);
                    // Each of the 6 lines is built from the template and the " - " prefix followed
                    // by the odd resource 5 + 2i; the even resource 6 + 2i goes into slots[12]. For
                    // i = 5 this uses resources 15 and 16, so both arrays at slots[13] and slots[12]
                    // need at least 6 entries.
                    for (int i = 0; i < 6; i++) {
                        Frame line = new Frame(template, 11);
                        CityLogic.loadFrom(textFromString(" - "), line);
                        CityLogic.loadFrom((Frame) getOrCreateAt(5 + i * 2, (Frame) frame.slots[4]), line);
                        CityLogic.copyNameTo(line, ((Frame[]) frame.slots[13])[i]);
                        ((Frame[]) frame.slots[12])[i] = (Frame) getOrCreateAt(5 + i * 2 + 1, (Frame) frame.slots[4]);
                    }
                    Frame header = (Frame) getOrCreateAt(3, (Frame) frame.slots[4]);
                    ((Frame) frame.slots[11]).slots[7] = header;
                    // Layout runs after all 6 lines are copied and the header is stored in
                    // slots[11], so it sees the finished entries.
                    CityLogic.initList((Frame[]) frame.slots[13], 6, (Frame) frame.slots[10], 0, (Frame) frame.slots[11]);
                    break;
                }
            default:
                prepareLinks(frame);
                break;
        }
    }

    /**
     * Draws a node into the canvas frame, dispatching on the node type.
     */
    public static void render(Frame canvas, Frame node) {

        switch (node.kind) {

            // Type 0x04 draws a box whose colour comes from the first three shorts of slots[3] and
            // whose fill flag comes from short slot 1.
            case 0x04 -> drawBox(node.level, node.state, getShortArray0(0, node), node.mode,
                    getShortArray0(1, node) != 0, ((short[]) node.slots[3])[0], ((short[]) node.slots[3])[1],
                    ((short[]) node.slots[3])[2], canvas);

            /*
             * Unless a full redraw is pending, the view's bounds are narrowed to the
             * changed area while the layers are drawn, then restored.
             */
            case 0x08 -> {
                if (!CityLogic.isVisible(node)) {
                    return;
                }
                Frame state = CityLogic.getNext(getChild16(CityLogic.getCityRoot()));
                short viewHeight = getFrameHeight((Frame) node.slots[17]);
                boolean heightChanged = viewHeight != getShortArray0(8, node);
                CityLogic.setShort(8, viewHeight, node);
                boolean fullRedraw = getShortArray0(5, node) != 0 || state.flag != 0 || heightChanged;
                CityLogic.setShort(5, (short) 0, node);
                state.flag = 0;

                Frame grid = (Frame) node.slots[9];
                Frame gridInfo = (Frame) grid.slots[5];
                int cellX = getCursorCellX(gridInfo);
                int cellY = getCursorCellY(gridInfo);
                int lastIndex = CityLogic.computeSize((Frame) grid.slots[5]) - 1;
                int[][] offsetsX = (int[][]) grid.slots[6];
                int[][] offsetsY = (int[][]) grid.slots[7];
                int originX = cellX * 8 - cellY * 4 - getExtent((Frame) grid.slots[4]) - 41;
                int originY = cellY * 8 + cellX * 2 - getWidthWithOffset((Frame) grid.slots[4]) - 141;
                Table sheet = (Table) grid.slots[3];
                short left = (short) (originX + offsetsX[lastIndex][0] + getSpriteOffsetX(2, sheet));
                short top = (short) (originY + offsetsY[lastIndex][lastIndex] + CityLogic.getSpriteOffsetY(1, sheet));
                short[] dirty = CityLogic.cloneRect(CityLogic.rect(left, top,
                        (short) (originX + offsetsX[0][lastIndex] + getSpriteOffsetX(0, sheet) + getSpriteWidth(0, sheet) - left),
                        (short) (originY + offsetsY[0][0] + CityLogic.getSpriteOffsetY(3, sheet) + getSpriteHeight(3, sheet) - top)));

                // grow the dirty area by the selected entity's sprite
                Frame selected = CityLogic.getSelected((Frame) node.slots[9]);
                if (selected != null) {
                    Frame layer = (Frame) node.slots[8];
                    int scrollX = getExtent((Frame) layer.slots[4]);
                    int scrollY = getWidthWithOffset((Frame) layer.slots[4]);
                    int selX = CityLogic.getState(selected);
                    int selY = getCellY(selected);
                    int baseX = selX * 8 - selY * 4;
                    Frame sprites = (Frame) layer.slots[3];
                    short frameIndex = getBuildingType(selected);
                    Table selSheet = ((Table[]) sprites.slots[1])[frameIndex];
                    short[] selRect = CityLogic.cloneRect(CityLogic.rect(
                            (short) (getSpriteOffsetX(0, selSheet) + (baseX - scrollX - 41)),
                            (short) (selX * 2 + selY * 8 - scrollY - 141 + CityLogic.getSpriteOffsetY(0, selSheet)),
                            getSpriteWidth(0, selSheet), getSpriteHeight(0, selSheet)));
                    short unionLeft = selRect[0];
                    if (dirty[0] < selRect[0]) {
                        unionLeft = dirty[0];
                    }
                    short unionTop = selRect[1];
                    if (dirty[1] < selRect[1]) {
                        unionTop = dirty[1];
                    }
                    short dirtyRight = (short) (dirty[0] + dirty[2]);
                    short unionRight = (short) (selRect[0] + selRect[2]);
                    if (dirtyRight > unionRight) {
                        unionRight = dirtyRight;
                    }
                    short dirtyBottom = (short) (dirty[1] + dirty[3]);
                    short unionBottom = (short) (selRect[1] + selRect[3]);
                    if (dirtyBottom > unionBottom) {
                        unionBottom = dirtyBottom;
                    }
                    copyShorts(CityLogic.rect(unionLeft, unionTop, (short) (unionRight - unionLeft),
                            (short) (unionBottom - unionTop)), dirty);
                }

                // clip keeps this frame's dirty area before it is merged with the previous one, so
                // slots[18] stores only this frame's area for the next frame.
                short[] clip = CityLogic.cloneRect(dirty);
                short[] savedBounds = CityLogic.cloneRect(CityLogic.getBounds((Frame) node.slots[17]));
                if (!fullRedraw) {
                    // union with the previous dirty area, limited to the view
                    Frame view = (Frame) node.slots[17];
                    short[] previous = (short[]) node.slots[18];
                    short unionLeft = previous[0];
                    if (clip[0] < previous[0]) {
                        unionLeft = clip[0];
                    }
                    short unionTop = previous[1];
                    if (clip[1] < previous[1]) {
                        unionTop = clip[1];
                    }
                    short clipRight = (short) (clip[0] + clip[2]);
                    short unionRight = (short) (previous[0] + previous[2]);
                    if (clipRight > unionRight) {
                        unionRight = clipRight;
                    }
                    short clipBottom = (short) (clip[1] + clip[3]);
                    short unionBottom = (short) (previous[1] + previous[3]);
                    if (clipBottom > unionBottom) {
                        unionBottom = clipBottom;
                    }
                    short viewLeft = getX(view);
                    short viewTop = CityLogic.getY(view);
                    int viewRight = viewLeft + CityLogic.getWidth(view);
                    int right = unionLeft + (short) (unionRight - unionLeft);
                    int viewBottom = viewTop + getFrameHeight(view);
                    int bottom = unionTop + (short) (unionBottom - unionTop);
                    if (viewLeft > unionLeft) {
                        unionLeft = viewLeft;
                    }
                    if (viewTop > unionTop) {
                        unionTop = viewTop;
                    }
                    if (viewRight < right) {
                        right = viewRight;
                    }
                    if (viewBottom < bottom) {
                        bottom = viewBottom;
                    }
                    setRect(CityLogic.rect(unionLeft, unionTop, (short) (right - unionLeft), (short) (bottom - unionTop)),
                            view);
                }
                copyShorts(clip, (short[]) node.slots[18]);
                Frame view = (Frame) node.slots[17];
                CityLogic.setRectOffset(getX(view), CityLogic.getY(view), CityLogic.getWidth(view), getFrameHeight(view), canvas);
                CityLogic.applyBounds(canvas);
                // Layer order is slots[10], then slots[8], then slots[9]. Later layers are drawn over
                // earlier ones.
                render(canvas, (Frame) node.slots[10]);
                render(canvas, (Frame) node.slots[8]);
                render(canvas, (Frame) node.slots[9]);
                Frame highlighted = CityLogic.getSelected((Frame) node.slots[9]);
                if (highlighted != null) {
                    CityLogic.drawCellAt(canvas, highlighted, (Frame) node.slots[8]);
                }
                CityLogic.setRectOffset((short) 0, (short) 0, (short) 128, (short) 128, canvas);
                if (!fullRedraw) {
                    setRect(savedBounds, (Frame) node.slots[17]);
                }
                CityLogic.drawClipped(canvas, node);
            }

            case 0x0F -> {
                Frame gridInfo = (Frame) node.slots[5];
                int cellX = getCursorCellX(gridInfo);
                int cellY = getCursorCellY(gridInfo);
                int size = CityLogic.computeSize((Frame) node.slots[5]);
                int lastIndex = size - 1;
                int[][] offsetsX = (int[][]) node.slots[6];
                int[][] offsetsY = (int[][]) node.slots[7];
                int originX = cellX * 8 - cellY * 4 - getExtent((Frame) node.slots[4]) - 41;
                int originY = cellY * 8 + cellX * 2 - getWidthWithOffset((Frame) node.slots[4]) - 141;
                Table sheet = (Table) node.slots[3];
                // fillIndex 23 marks a mode byte of 0. In that case only the edge sprites are
                // drawn and the interior fill loop below is skipped.
                int fillIndex = (byte) gridInfo.mode == 0 ? 23 : (isActive(gridInfo) ? 20 : 21);
                // the four edge sprites start at 0, 4 or 12
                int edgeIndex = 0;
                if ((byte) gridInfo.mode != 0) {
                    edgeIndex = fillIndex == 21 ? 12 : 4;
                }

                // Each pass draws one cell on each of the four edges of the square: last column,
                // last row, first column, first row. It also fills row i when there is a
                // fill sprite. A square of size n therefore draws 4n edge sprites and, when
                // filled, n*n fill sprites.
                for (int i = 0; i < size; i++) {
                    drawSprite(     edgeIndex, canvas,
                                   (short)(originX + offsetsX[i][lastIndex]),
                                    (short)(originY + offsetsY[i][lastIndex]),
                                    (short) 0, (short) 0,
                                    false, false,
                                    sheet
                    );
                    drawSprite(     edgeIndex+1, canvas,
                                   (short)(originX + offsetsX[lastIndex][i]),
                                    (short)(originY + offsetsY[lastIndex][i]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    sheet
                    );
                    drawSprite(     edgeIndex+2, canvas,
                                   (short)(originX + offsetsX[i][0]),
                                    (short)(originY + offsetsY[i][0]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    sheet
                    );
                    drawSprite(     edgeIndex+3, canvas,
                                   (short)(originX + offsetsX[0][i]),
                                    (short)(originY + offsetsY[0][i]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    sheet
                    );

                    if (fillIndex != 23) {
                        for (int j = 0; j < size; j++){
                             drawSprite( fillIndex, canvas,
                                   (short)(originX + offsetsX[i][j]),
                                    (short)(originY + offsetsY[i][j]),
                                    (short) 0,(short) 0,
                                    false, false,
                                    sheet
                            );
                        }
                    }
                }
            }

            case 0x19 -> {
                Table sheet = (Table)node.slots[5];
                // A missing sheet draws nothing. Short slot 2 is passed as a second flag next to
                // slot 1.
                if (sheet == null) return;
                int spriteIndex = ((int[])node.slots[4])[0];
                drawSprite(spriteIndex, canvas,
                    node.level,
                    node.state,
                    getShortArray0( 0, node),
                    node.mode,
                    getShortArray0( 1, node)!=0,
                    getShortArray0( 2, node)!=0,
                    sheet
                );
            }

            case 0x1A -> {
                Frame entry = (Frame) ((Frame) ((Frame) node.slots[5]).slots[6]).slots[0];
                Frame selected = CityLogic.getSelected(CityLogic.getLinked((Frame) node.slots[5]));
                // Walk the linked list through slots[0] starting at the container's first entry.
                // The list ends at null.
                for (; entry != null; entry = (Frame) entry.slots[0]) {
                    if (entry == selected) continue;
                    CityLogic.drawCellAt(canvas, entry, node);
                }
            }

            case 0x1C -> {
                short viewH = CityLogic.getBounds(node)[3];
                short viewW = CityLogic.getBounds(node)[2];
                drawBox ((short) 0, (short) 0,
                        viewW, viewH,
                        true, 222, 222, 220, canvas);
                drawBox ((short) 3, (short) 3,
                        (short)(viewW - 6), (short)(viewH - 6),
                        true, 85, 143, 227, canvas);
                drawBox ((short) 4, (short) 5,
                        (short)(viewW - 6 - 2), (short)(viewH - 6 - 6),
                        true, 141, 191, 242, canvas);
            }

            case 0x4B, 0xA1 -> {
                short[] rect = CityLogic.getBounds(node);
                drawBox ((short) 0, (short) 0,
                        rect[2], rect[3],
                        true, 222, 222, 220, canvas);
            }

            case 0x55 -> {
                short[] rect = CityLogic.getBounds(node);
                drawBox ((short) 3, (short) 3,
                        (short)(rect[2] - 6), (short)(rect[3] - 6),
                        true, 77, 137, 225, canvas);
                drawBox (
                        (short) 4, (short) 4,
                        (short)(rect[2] - 6 - 2), (short)(rect[3] - 6 - 2),
                        true, 104, 160, 237, canvas);
            }

            case 0x5C -> {

                int scrollX = getExtent(
                        (Frame) node.slots[5]);
                int scrollY = getWidthWithOffset(
                        (Frame)  node.slots[5]);
                Frame view = (Frame)node.slots[9];
                short viewLeft = getX(view);
                short viewTop = CityLogic.getY(view);
                short viewRight = CityLogic.getRight(view);
                short viewBottom = getEnd(view);
                drawBox(
                    viewLeft,
                    viewTop,
                    CityLogic.getWidth(view),
                    getFrameHeight(view),
                    true,
                    124, 138, 77,
                    canvas
                );

                int minMapX;
                int minMapY;
                int maxMapX;
                int maxMapY;
                {
                    int left = scrollX + viewLeft;
                    int top = scrollY + viewTop;
                    minMapX = screenToMapX(left, top, node)-1;
                    minMapY = screenToMapY(scrollX + viewRight,
                                           top,
                                           node) -1;
                    maxMapX = screenToMapX(
                                        scrollX + viewRight ,
                                        scrollY + viewBottom ,
                                        node) + 1;
                    maxMapY = screenToMapY(
                                        scrollX + viewLeft  ,
                                        scrollY + viewBottom ,
                                        node) + 1;
                }
                if (minMapX < 0) minMapX = 0;
                if (minMapY < 0) minMapY = 0;
                if (95 < maxMapX) maxMapX = 95;
                if (70 < maxMapY) maxMapY = 70;
                /*
                 * Two-pass map tile renderer
                 */
                for (int tileY=minMapY; tileY<maxMapY; tileY++) {
                    for (int tileX=minMapX; tileX<maxMapX; tileX++) {
                        var tileType = CityLogic.getCell(tileX, tileY, (Frame)node.slots[6]);
                        if (!isBackgroundTile(tileType)) continue;
                        drawTile(
                                canvas, tileX, tileY,
                                        scrollX,
                                                scrollY,
                                        node
                        );
                    }
                }
                for (; minMapY<maxMapY; minMapY++) {
                    for (int tileX=minMapX; tileX<maxMapX; tileX++) {
                        var tileType = CityLogic.getCell(tileX, minMapY, (Frame)node.slots[6]);
                        if (isBackgroundTile(tileType)) continue;
                        drawTile(
                                canvas, tileX, minMapY,
                                        scrollX,
                                        scrollY,
                                        node
                        );
                    }
                }

            }

            case 0x78 -> {
                ImageCell imageData = (ImageCell)node.slots[3];
                if (imageData == null) return;
                // When short slots 1 and 2 are both zero, the whole image is drawn into the node's
                // bounds. Otherwise the full image region is drawn at level, state with slot 0 and mode
                // as the size.
                if (getShortArray0(1, node) == 0 && getShortArray0(2, node) == 0) {
                    drawSprite(
                        imageData,
                        getX(node),
                        CityLogic.getY(node),
                        (short) 0,
                        (short) 0,
                        CityLogic.getWidth(node),
                        getFrameHeight(node),
                        canvas
                    );
                    return;
                }
                drawTiles(imageData, imageData.width, imageData.height, (short) 0, (short) 0, (short) 0, (short) 0,
                        imageData.width, imageData.height, node.level, node.state, getShortArray0(0, node),
                        node.mode, canvas);
            }

            /*
             * Text: a single line, or several lines of which only those
             * inside the frame's clip are drawn.
             */
            case 0x96 -> {

                Frame   text   = (Frame)node.slots[4];
                Frame2 font   = (Frame2)node.slots[3];

                // Nothing is drawn for an empty text node, a missing font, or text whose first
                // byte is 0.
                if (isEmpty(text)) return;
                if (font == null)  return;

                int   wrap    = getShortArray0(1, node);
                int   storedLines = getShortArray0(4, node);

                if ( wrap == 0 || storedLines  <= 1) {
                    /* ===== Single line ===== */
                    short    x     = node.level;
                    short    y     = node.state;
                    short    width  = getShortArray0(0, node);
                    short    height  = node.mode;
                    byte     align  = (byte)getShortArray0(2, node);
                    byte[]  textBytes  = (byte[])((Frame)node.slots[4]).slots[0];

                    int   charCount   = CityLogic.stringLength(textBytes);
                    short    lineWidth    = ((short[])node.slots[6])[0];

                    if (((byte[])text.slots[0])[0] == 0) return;

                    short screenX    = (short)(x + getShortArray0( 1, canvas));
                    short screenY    = (short)(y + getShortArray0( 2, canvas));
                    short clipLeft    = canvas.level;
                    short clipTop    = canvas.state;
                    short clipWidth    = getShortArray0(0, canvas);
                    short clipHeight    = canvas.mode;

                    // canvas.flag is set to 1 only when the whole line lies inside the clip. It is
                    // reset to 0 after drawing, so it never leaks to later nodes.
                    if (screenX >= clipLeft         &&
                        screenY >= clipTop         &&
                        (short)(screenX + width - 1) <= (short)(clipLeft + clipWidth - 1) &&
                        (short)(screenY + height - 1) <= (short)(clipTop + clipHeight - 1)
                    ) {
                        // fully inside the clip
                        canvas.flag = 1;
                    } else {
                        boolean partialOverlap =
                            screenX + width >= clipLeft   &&
                            screenY + height >= clipTop   &&
                            clipLeft + clipWidth >= screenX  &&
                            clipTop + clipHeight >= screenY;
                        if (!partialOverlap) return;
                    }

                    drawText (
                        canvas,
                        text,
                        (short)(x + CityLogic.alignOffset(align, width, lineWidth)),
                        y,
                        (short)0,
                        charCount,
                        font);
                    canvas.flag = 0;

                } else {
                    /* ===== Multi-line ===== */
                    short[] charIndexes  = (short[])node.slots[5];   // start of each line in the text
                    short   lineCount    = getShortArray0(4, node);
                    short   baseX        = node.level;
                    short   baseY        = node.state;
                    short   boxWidth     = getShortArray0(0, node);
                    short   boxHeight    = node.mode;
                    short   firstLine    = getShortArray0(3, node);
                    byte    align    = (byte)getShortArray0(2, node);
                    short[] lineWidths   = (short[])node.slots[6];
                    if (font == null) return;

                    int   glyphHeight   = getFirstValue(font);
                    int   firstStep       = glyphHeight;
                    int   lineStep    = glyphHeight + font.lineSpacing;

                    short   screenX    = (short)(baseX + getShortArray0(1, canvas));
                    short   offsetY     = getShortArray0(2, canvas);
                    short   screenTop      = (short)(baseY + offsetY);
                    boolean insideX     = screenX >= canvas.level
                            && (short)(screenX + boxWidth - 1) <= (short)(canvas.level + getShortArray0(0, canvas) - 1);
                    short   clipTop     = canvas.state;
                    short   clipBottom        = (short)(canvas.state + canvas.mode - 1);
                    short   textBottom  = (short)(screenTop + boxHeight - 1);

                    // skip the lines above the clip
                    int   hiddenAbove  = clipTop - screenTop;
                    int   line     = firstLine;
                    int   visibleTop = screenTop;
                    if (hiddenAbove > 0) {
                        visibleTop = screenTop + hiddenAbove;
                        if (hiddenAbove > glyphHeight) {
                            line = firstLine + 1 + (hiddenAbove - glyphHeight) / lineStep;
                            firstStep = lineStep;
                        }
                    }

                    if (line > lineCount - 1) return;

                    short visibleBottom = textBottom;
                    if (textBottom > clipBottom) {
                        visibleBottom = clipBottom;
                    }
                    int   skipped = (line - firstLine) * lineStep;
                    short y       = (short)(screenTop - getShortArray0(2, canvas) + skipped);
                    int   yStart  = visibleTop - offsetY;
                    int   yEnd    = visibleBottom - offsetY;
                    int   lineTop = baseY + skipped;
                    int   nextTop        = lineTop + firstStep;
                    do {
                        int inside = (insideX && lineTop >= yStart && nextTop - 1 <= yEnd) ? 1 : 0;
                        canvas.flag = (short)inside;
                        int  charCount  = charIndexes[line + 1] - charIndexes[line];
                        drawText(canvas,
                            text,
                            (short)(baseX + CityLogic.alignOffset(align, boxWidth, lineWidths[line])),
                            y,
                            charIndexes[line],
                            charCount,
                            font);
                        y += lineStep;
                        line++;
                        lineTop = nextTop;
                        nextTop   += lineStep;
                    } while (line < lineCount && lineTop <= yEnd);
                    canvas.flag = 0;
                }
            }

            default -> CityLogic.drawClipped(canvas, node);
        }
    }

    public static void release(Frame frame) {
        switch (frame.kind) {
            case 2:
            case 22: {
                // The settings frame's sample (the root's head frame) is let go before the garbage
                // collection, so the collection sees it gone.
                releaseSound(CityLogic.getAudioSettings(CityLogic.getCityRoot()));
                CityLogic.collectGarbage();
                disposeGeneric(frame);
                break;
            }
            case 8: {
                release((Frame) frame.slots[6]);
                release((Frame) frame.slots[10]);
                release((Frame) frame.slots[8]);
                frame.slots[17] = null;
                frame.slots[13] = null;
                frame.slots[14] = null;
                frame.slots[16] = null;
                frame.slots[15] = null;
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[11], cell);
                frame.slots[12] = null;
                frame.slots[11] = null;
                frame.slots[9] = null;
                setParent(null, (Frame) frame.slots[7]);
                break;
            }
            case 20: {
                // overwrite the buffer before dropping it
                for (int i = 0; i < ((byte[]) frame.slots[2]).length; i++) {
                    ((byte[]) frame.slots[2])[i] = 102;
                }
                if (frame.slots[8] != null) {
                    Frame cell = getChild15(CityLogic.getCityRoot());
                    CityLogic.returnResource((Frame) frame.slots[7], cell);
                    frame.slots[8] = null;
                    frame.slots[7] = null;
                }
                frame.slots[3] = null;
                break;
            }
            case 26: {
                if (frame.slots[3] != null) {
                    release((Frame) frame.slots[3]);
                }
                frame.slots[3] = null;
                frame.slots[5] = null;
                break;
            }
            case 28: {
                releaseChildren(frame);
                updateChain(null, frame);
                break;
            }
            case 35: {
                frame.slots[7] = null;
                disposeEntity(frame);
                frame.slots[10] = null;
                break;
            }
            case 37:
            case 142:
            case 147: {
                CityLogic.releaseRefs(frame);
                CityLogic.setMapping(25, 6, CityLogic.getCityRoot());
                break;
            }
            case 42: {
                for (int i = 0; i < 4; i++) {
                    Frame child = ((Frame[]) frame.slots[0])[i];
                    if (child != null) {
                        release(child);
                        ((Frame[]) frame.slots[0])[i] = null;
                    }
                    Frame linked = ((Frame[]) frame.slots[2])[i];
                    if (linked != null) {
                        updateChain(null, linked);
                        ((Frame[]) frame.slots[2])[i] = null;
                    }
                }
                break;
            }
            case 44:
            case 90:
            case 130:
            case 146: {
                frame.slots[7] = null;
                disposeEntity(frame);
                break;
            }
            case 51: {
                release((Frame) frame.slots[6]);
                break;
            }
            case 53: {
                frame.slots[0] = null;
                for (int i = 0; i < ((Table[]) frame.slots[1]).length; i++) {
                    ((Table[]) frame.slots[1])[i] = null;
                }
                frame.slots[4] = null;
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[2], cell);
                frame.slots[2] = null;
                frame.slots[3] = null;
                break;
            }
            case 54: {
                frame.slots[7] = null;
                CityLogic.releaseRefs(frame);
                break;
            }
            case 56: {
                disposeStructure(frame);
                break;
            }
            case 57:
            case 72: {
                break;
            }
            case 62: {
                for (int i = 0; i < ((Frame[]) frame.slots[12]).length; i++) {
                    ((Frame[]) frame.slots[12])[i] = null;
                }
                disposeStructure(frame);
                break;
            }
            case 68: {
                if (frame.slots[8] != null) {
                    releaseFocus((Frame) frame.slots[8]);
                    frame.slots[8] = null;
                }
                CityLogic.unlink(frame);
                break;
            }
            case 70: {
                if (frame.slots[3] != null) {
                    updateChain(null, (Frame) frame.slots[3]);
                }
                frame.slots[3] = null;
                frame.slots[2] = null;
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[1], cell);
                frame.slots[1] = null;
                break;
            }
            case 75:
            case 85:
            case 133:
            case 161: {
                updateChain(null, frame);
                break;
            }
            case 78: {
                CityLogic.releaseRefs(frame);
                break;
            }
            case 92: {
                for (int i = 0; i < ((Table[]) frame.slots[4]).length; i++) {
                    ((Table[]) frame.slots[4])[i] = null;
                }
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[7], cell);
                frame.slots[7] = null;
                frame.slots[8] = null;
                frame.slots[9] = null;
                frame.slots[6] = null;
                updateChain(null, frame);
                releaseFocus(frame);
                break;
            }
            case 97: {
                CityLogic.resetState(frame);
                break;
            }
            case 102: {
                release((Frame) frame.slots[1]);
                break;
            }
            case 115: {
                frame.slots[7] = null;
                for (int i = 0; i < ((Frame[]) frame.slots[10]).length; i++) {
                    ((Frame[]) frame.slots[10])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) frame.slots[13]).length; i++) {
                    ((Frame[]) frame.slots[13])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) frame.slots[9]).length; i++) {
                    ((Frame[]) frame.slots[9])[i] = null;
                }
                frame.slots[8] = null;
                frame.slots[12] = null;
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[11], cell);
                frame.slots[11] = null;
                if (frame.slots[15] != null) {
                    releaseFocus((Frame) frame.slots[15]);
                    frame.slots[15] = null;
                }
                frame.slots[14] = null;
                break;
            }
            case 116: {
                if (hasActiveChild(frame)) {
                    ((Vector) CityLogic.current.slots[4]).removeElement(frame);
                    frame.flag = 0;
                } else {
                    frame.slots[4] = null;
                    frame.flag = 0;
                }
                break;
            }
            case 118: {
                for (int i = 0; i < ((Frame[]) frame.slots[1]).length; i++) {
                    ((Frame[]) frame.slots[1])[i] = null;
                }
                frame.slots[0] = null;
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[2], cell);
                frame.slots[3] = null;
                frame.slots[2] = null;
                break;
            }
            case 124: {
                frame.slots[11] = null;
                frame.slots[8] = null;
                frame.slots[12] = null;
                if (frame.slots[14] != null) {
                    releaseFocus((Frame) frame.slots[14]);
                    frame.slots[14] = null;
                }
                if (frame.slots[13] != null) {
                    updateChain(null, (Frame) frame.slots[13]);
                    frame.slots[13] = null;
                }
                for (int i = 0; i < ((Frame[]) frame.slots[9]).length; i++) {
                    ((Frame[]) frame.slots[9])[i] = null;
                }
                if (frame.slots[6] != null) {
                    Frame cell = getChild15(CityLogic.getCityRoot());
                    CityLogic.returnResource((Frame) frame.slots[6], cell);
                }
                frame.slots[7] = null;
                frame.slots[6] = null;
                break;
            }
            case 125: {
                frame.slots[12] = null;
                frame.slots[15] = null;
                frame.slots[13] = null;
                disposeStructure(frame);
                break;
            }
            case 127: {
                if (frame.slots[13] != null) {
                    if (CityLogic.isSatisfied((Frame) frame.slots[13]) && CityController.isFlagSet((Frame) frame.slots[14])) {
                        setActive(false, frame);
                    }
                    releaseFocus((Frame) frame.slots[13]);
                    release((Frame) frame.slots[13]);
                    updateChain(null, (Frame) frame.slots[13]);
                }
                closePanels(frame);
                releasePopup(frame);
                if (frame.slots[17] != null) {
                    CityLogic.removeChild((Frame) frame.slots[17], frame);
                    CityLogic.clearLinks((Frame) frame.slots[17]);
                    frame.slots[17] = null;
                }
                markSelected(false, frame);
                CityLogic.clearLinks((Frame) frame.slots[15]);
                CityLogic.clearLinks((Frame) frame.slots[11]);
                Frame first = CityLogic.getAudioSettings(CityLogic.getCityRoot());
                releaseSound(first);
                // The first child's inner slot 0 is handed to the shared cell after the release
                // pass, and before the garbage collection.
                Frame inner = (Frame) first.slots[1];
                if (inner.slots[0] != null) {
                    Frame cell = getChild15(CityLogic.getCityRoot());
                    CityLogic.returnResource((Frame) inner.slots[0], cell);
                    inner.slots[0] = null;
                }
                CityLogic.collectGarbage();
                frame.slots[7] = null;
                CityLogic.releaseRefs(frame);
                break;
            }
            case 135: {
                if (frame.slots[1] != null) {
                    release((Frame) frame.slots[1]);
                    frame.slots[1] = null;
                }
                frame.slots[2] = null;
                frame.slots[7] = null;
                frame.slots[4] = null;
                frame.slots[5] = null;
                frame.slots[6] = null;
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[3], cell);
                frame.slots[3] = null;
                break;
            }
            case 143: {
                CityLogic.unlink(frame);
                break;
            }
            case 144: {
                if (frame.slots[13] != null) {
                    setActive(false, (Frame) frame.slots[13]);
                }
                disposeGeneric(frame);
                break;
            }
            case 153: {
                disposeEntity(frame);
                break;
            }
            case 155: {
                if (getIntArray5(1, (Frame) frame.slots[18]) > 0) {
                    selectIndex(0, (Frame) frame.slots[18]);
                }
                frame.slots[18] = null;
                updateChain(null, (Frame) frame.slots[25]);
                frame.slots[25] = null;
                frame.slots[27] = null;
                frame.slots[29] = null;
                frame.slots[28] = null;
                frame.slots[20] = null;
                frame.slots[12] = null;
                for (int i = 0; i < ((Frame[]) frame.slots[30]).length; i++) {
                    ((Frame[]) frame.slots[30])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) frame.slots[15]).length; i++) {
                    ((Frame[]) frame.slots[15])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) frame.slots[14]).length; i++) {
                    ((Frame[]) frame.slots[14])[i] = null;
                }
                for (int i = 0; i < ((Frame[]) frame.slots[26]).length; i++) {
                    ((Frame[]) frame.slots[26])[i] = null;
                }
                frame.slots[21] = null;
                frame.slots[22] = null;
                frame.slots[23] = null;
                frame.slots[13] = null;
                Frame cell = getChild15(CityLogic.getCityRoot());
                CityLogic.returnResource((Frame) frame.slots[16], cell);
                frame.slots[17] = null;
                frame.slots[16] = null;
                disposeStructure(frame);
                break;
            }
            case 164: {
                frame.slots[14] = null;
                frame.slots[13] = null;
                disposeStructure(frame);
                break;
            }
            case 167: {
                for (int i = 0; i < ((Frame[]) frame.slots[1]).length; i++) {
                    ((Frame[]) frame.slots[1])[i] = null;
                }
                Frame cell = getChild15(CityLogic.getCityRoot());
                if (frame.slots[2] != null) {
                    CityLogic.returnResource((Frame) frame.slots[2], cell);
                    frame.slots[2] = null;
                    frame.slots[4] = null;
                }
                if (frame.slots[3] != null) {
                    CityLogic.returnResource((Frame) frame.slots[3], cell);
                    frame.slots[3] = null;
                }
                frame.slots[0] = null;
                break;
            }
            case 169: {
                frame.slots[10] = null;
                frame.slots[9] = null;
                disposeGeneric(frame);
                break;
            }
            default: {
                disposeGeneric(frame);
            }
        }
    }

    private static void simulateStep(Frame frame) {
        switch (frame.kind) {
            case 83: {
                Frame owner = getChild2c(getChild16(CityLogic.getCityRoot()));
                Frame store = CityLogic.getStore(owner);
                setIntArray0(0, CityLogic.getInt(0, frame) + 1, frame);
                if (6 != (byte) frame.flag && CityLogic.getInt(2, frame) != 0) {
                    Frame stock = CityLogic.findRootOwner(owner);
                    CityLogic.addToCounter((byte) frame.flag, CityLogic.getInt(2, frame), stock);
                }
                if (CityLogic.isFull(frame)) {
                    CityLogic.addAmount(CityLogic.getInt(4, frame), store);
                    if (6 != (byte) frame.flag && CityLogic.getInt(3, frame) != 0) {
                        Frame stock = CityLogic.findRootOwner(owner);
                        CityLogic.addToCounter((byte) frame.flag, -CityLogic.getInt(3, frame), stock);
                    }
                } else {
                    setIntArray0(4, CityLogic.getInt(4, frame) - CityLogic.getInt(5, frame), frame);
                    CityLogic.addAmount(CityLogic.getInt(5, frame), store);
                }
                break;
            }
            case 101: {
                if (frame.slots[2] != null) {
                    simulateStep((Frame) frame.slots[2]);
                    if (CityLogic.isFull((Frame) frame.slots[2])) {
                        frame.slots[2] = null;
                    }
                }
                break;
            }
            case 102: {
                setIntArray0(1, CityLogic.getInt(1, frame) + 1, frame);
                advance(getChild2b(frame));
                simulateStep((Frame) frame.slots[3]);
                simulateStep(getChild2b(frame));
                Frame source = (Frame) getChild2b(frame).slots[1];
                int amount;
                if (source.kind != 158) {
                    amount = CityLogic.collectEarnings(source);
                } else {
                    amount = CityLogic.scoreCandidates(source);
                }
                addCapped(amount, frame);
                CityLogic.resetDayProgress(getChild2b(frame));
                if (CityLogic.getInt(1, frame) == 5) {
                    CityLogic.updateState((byte) 1, frame);
                }
                if (CityLogic.getInt(1, frame) == 10) {
                    CityLogic.updateState((byte) 2, frame);
                }
                if (CityLogic.getInt(1, frame) >= 15) {
                    if (frame.kind != 160) {
                        CityLogic.advanceQueue(frame);
                    } else {
                        int deduction = CityLogic.getInt(1, frame) * 0 / 100;
                        setIntArray0(1, CityLogic.getInt(1, frame) - deduction, frame);
                    }
                    setIntArray0(1, 0, frame);
                    setIntArray0(3, 0, frame);
                }
                break;
            }
            case 30: {
                simulateStep((Frame) frame.slots[1]);
                Frame market = (Frame) frame.slots[0];
                if (market.kind != 158) {
                    repaint(market);
                } else {
                    CityLogic.updateChildren(market);
                }
                boolean added = assignTargets((Frame) frame.slots[1]);
                int gained = 0;
                if (added) {
                    int value = getCountValue((Frame) frame.slots[1]);
                    int room = 500 - value;
                    Frame buildings = (Frame) frame.slots[0];
                    int freeHomes = 0;
                    for (int k = 0; k < ((short[]) buildings.slots[4])[0]; k++) {
                        Frame home = ((Frame[][]) buildings.slots[3])[0][k];
                        int free;
                        if (CityLogic.isOpen(home)) {
                            free = getCapacity(home) - getCountValue(home);
                        } else {
                            free = 0;
                        }
                        freeHomes += free;
                    }
                    int limit = freeHomes;
                    if (room < freeHomes) {
                        limit = room;
                    }
                    int attempts = limit;
                    int chance = 100;
                    if (value >= 20) {
                        Frame workBuildings = (Frame) frame.slots[0];
                        int freeJobs = 0;
                        for (int k = 0; k < ((short[]) workBuildings.slots[4])[2]; k++) {
                            Frame work = ((Frame[][]) workBuildings.slots[3])[2][k];
                            int free;
                            if (CityLogic.isOpen(work)) {
                                free = getCapacity(work) - getCountValue(work);
                            } else {
                                free = 0;
                            }
                            freeJobs += free;
                        }
                        Frame people = (Frame) frame.slots[1];
                        int jobless = 0;
                        for (int k = 0; k < CityLogic.getInt(3, people); k++) {
                            int employed;
                            // A person counts as employed when their link has a work frame.
                            if (((Link[]) people.slots[1])[k].work != null) {
                                employed = 1;
                            } else {
                                employed = 0;
                            }
                            if (employed == 0) {
                                jobless++;
                            }
                        }
                        int jobRatio = (freeJobs - jobless) * 100 / value;
                        int jobBonus = 10;
                        if (jobRatio < 10) {
                            jobBonus = jobRatio;
                        }
                        int penalty = 100 - computePercent((byte) 3, (Frame) frame.slots[1]);
                        Frame stock = CityLogic.findRootOwner(frame);
                        chance = 20 + (0 + (CityLogic.getClampedBonus((byte) 0, stock) * 2 + CityLogic.getClampedBonus((byte) 1, stock) * 2 + CityLogic.getClampedBonus((byte) 2, stock) * 2
                                + CityLogic.getClampedBonus((byte) 4, stock) * 2 + CityLogic.getClampedBonus((byte) 3, stock) * 2)) / 500 + jobBonus - penalty;
                    } else {
                        int cap;
                        if (limit < (cap = 20 - value)) {
                            cap = limit;
                        }
                        attempts = cap;
                    }
                    int successes = 0;
                    for (int k = 0; k < attempts; k++) {
                        if (chance > 0 && CityLogic.randomRange((short) 1, (short) 100) <= chance) {
                            successes++;
                        }
                    }
                    gained = successes;
                }
                if (gained > 0) {
                    Frame people = (Frame) frame.slots[1];
                    incrementLimited(gained, people);
                    assignTargets(people);
                    int k = 0;
                    // link each person in turn until one link fails
                    for (boolean linked = true; k < CityLogic.getInt(3, people) && linked; linked = CityLogic.assignTarget(((Link[]) people.slots[1])[k]), k++) {}
                }
                Frame buildings = (Frame) frame.slots[0];
                for (int type = 0; type < 3; type++) {
                    int k = 0;
                    while (k < ((short[]) buildings.slots[4])[type]) {
                        Frame building = ((Frame[][]) buildings.slots[3])[type][k];
                        simulateStep(building);
                        if (3 == (byte) building.state) {
                            // the building is removed, so the same index now holds the next one
                            CityLogic.removeEntry(building, buildings);
                            Frame overlays = (Frame) CityLogic.getNext(getChild16(CityLogic.getCityRoot())).slots[6];
                            int x = CityLogic.getState(building);
                            int y = getCellY(building);
                            Frame overlay = (Frame) overlays.slots[0];
                            while (overlay != null) {
                                if (CityLogic.coversCell(x, y, overlay)) {
                                    Frame covered = overlay;
                                    overlay = (Frame) overlay.slots[0];
                                    unlinkSelf(covered);
                                    continue;
                                }
                                overlay = (Frame) overlay.slots[0];
                            }
                            continue;
                        }
                        k++;
                    }
                }
                break;
            }
            case 170: {
                if (CityLogic.getInt(0, frame) < CityLogic.getInt(3, frame)) {
                    CityLogic.updateOccupants(65536, frame);
                }
                break;
            }
            default: {
                if (canAct(frame) || 1 == (byte) frame.state) {
                    setIntArray2(0, CityLogic.getStat(0, frame) + 1, frame);
                }
                Frame owner = getChild2c(getChild16(CityLogic.getCityRoot()));
                if (1 == (byte) frame.state && CityLogic.getStat(0, frame) >= CityLogic.randomRange((short) 0, (short) 2)) {
                    Frame center = getChild2b(owner);
                    markForRedraw(CityLogic.getState(frame), getCellY(frame), center);
                }
                if (canAct(frame) && 45 <= CityLogic.getStat(0, frame)) {
                    setBuildingState((byte) 3, frame);
                }
            }
        }
    }

    public static void populate(Frame frame) {
        Frame reader = deselectChild(1, (Frame) ((Frame) CityLogic.getCityRoot().slots[10]).slots[1]);
        Frame owner = (Frame) frame.slots[1];
        Frame cell = new Frame(frame, false, 102);
        setIntArray0(0, readInt(reader), cell);
        setIntArray0(1, readByte(reader), cell);
        setIntArray0(2, readInt(reader), cell);
        cell.level = readByte(reader);
        Frame prices = new Frame(118);
        for (int i = 0; i < 5; i++) {
            ((int[]) prices.slots[5])[i] = CityLogic.readShort(reader);
        }
        cell.slots[1] = prices;
        Frame center = new Frame(160);
        setIntArray0(1, CityLogic.readShort(reader), center);
        center.mode = readByte(reader);
        int centerActive;
        if (readByte(reader) == 1) {
            centerActive = 1;
        } else {
            centerActive = 0;
        }
        center.flag = (short) centerActive;
        setIntArray0(0, readByte(reader), center);
        cell.slots[5] = center;
        Frame farm = new Frame(101);
        if (readByte(reader) == 1) {
            Frame field = new Frame(readByte(reader), 83);
            setIntArray0(4, CityLogic.readShort(reader), field);
            setIntArray0(5, CityLogic.readShort(reader), field);
            field.flag = readByte(reader);
            setIntArray0(2, readByte(reader), field);
            setIntArray0(3, readByte(reader), field);
            setIntArray0(1, readByte(reader), field);
            setIntArray0(0, readByte(reader), field);
            farm.slots[2] = field;
        } else {
            // skip the unused field record
            for (int i = 0; i < 10; i++) {
                readByte(reader);
            }
        }
        for (int i = 0; i < 1; i++) {
            ((byte[]) farm.slots[1])[i] = readByte(reader);
        }
        farm.mode = readByte(reader);
        farm.level = readByte(reader);
        setIntArray0(1, readByte(reader), farm);
        int farmActive;
        if (readByte(reader) == 1) {
            farmActive = 1;
        } else {
            farmActive = 0;
        }
        farm.flag = (short) farmActive;
        setIntArray0(0, readByte(reader), farm);
        cell.slots[3] = farm;
        Frame district = new Frame(frame, false, 30);
        Frame buildings = new Frame(158);
        int total = 0;
        for (int type = 0; type < 3; type++) {
            short count = CityLogic.readShort(reader);
            ((short[]) buildings.slots[4])[type] = count;
            for (int k = 0; k < count; k++) {
                Frame building = null;
                switch ((byte) type) {
                    case 0:
                        building = new Frame(CityLogic.getFirst(getChild16(CityLogic.getCityRoot())), 172);
                        break;
                    case 1:
                        building = new Frame(CityLogic.getFirst(getChild16(CityLogic.getCityRoot())), 111);
                        break;
                    case 2:
                        building = new Frame(CityLogic.getFirst(getChild16(CityLogic.getCityRoot())), 45);
                        break;
                    default:
                        break;
                }
                CityLogic.copyData(reader, building);
                setIntArray2(1, readByte(reader), building);
                building.level = readByte(reader);
                building.state = readByte(reader);
                setIntArray2(0, readByte(reader), building);
                ((Frame[][]) buildings.slots[3])[type][k] = building;
                attach(building, owner);
            }
            total += count;
        }
        // skip the unused building records up to the fixed total of 200
        for (; total < 200; total++) {
            for (int i = 0; i < 6; i++) {
                readByte(reader);
            }
        }
        district.slots[0] = buildings;
        Frame placed = (Frame) district.slots[0];
        Frame people = new Frame(170);
        short population = CityLogic.readShort(reader);
        short employedCount = CityLogic.readShort(reader);
        int homelessCount = population - CityLogic.readShort(reader);
        int[] rowCounts = new int[7];
        for (int i = 0; i < 7; i++) {
            rowCounts[i] = CityLogic.readShort(reader);
        }
        incrementLimited(population, people);
        Frame[] workplaces = ((Frame[][]) placed.slots[3])[2];
        short workplaceCount = ((short[]) placed.slots[4])[2];
        int nextWorker = 0;
        for (int k = 0; k < workplaceCount; k++) {
            Frame work = workplaces[k];
            for (int m = 0; m < getCountValue(work); m++) {
                ((Link[]) people.slots[1])[nextWorker++].work = work;
            }
        }
        Frame[] homes = ((Frame[][]) placed.slots[3])[0];
        short homeCount = ((short[]) placed.slots[4])[0];
        int nextResident = 0;
        for (int k = 0; k < homeCount; k++) {
            Frame home = homes[k];
            for (int m = 0; m < getCountValue(home); m++) {
                ((Link[]) people.slots[1])[nextResident++].home = home;
            }
        }
        int nextPerson = 0;
        // People are split into 7 rows by the counts read above, each row giving a fixed mood.
        // People who are still unassigned get a work or home frame here.
        for (int row = 0; row < 7; row++) {
            for (int k = 0; k < rowCounts[row]; k++) {
                Link link = ((Link[]) people.slots[1])[nextPerson++];
                switch ((byte) row) {
                    case 0:
                        link.mood = -92;
                        break;
                    case 1:
                        link.mood = -70;
                        break;
                    case 2:
                        link.mood = -38;
                        break;
                    case 3:
                        link.mood = 0;
                        break;
                    case 4:
                        link.mood = 38;
                        break;
                    case 5:
                        link.mood = 71;
                        break;
                    case 6:
                        link.mood = 93;
                        break;
                    default:
                        break;
                }
                int employed;
                if (link.work != null) {
                    employed = 1;
                } else {
                    employed = 0;
                }
                if (employed == 0) {
                    clampValue(link);
                }
                if (link.home == null) {
                    CityLogic.capHomelessMood(link);
                }
            }
        }
        // The effect is applied from the end of the list backwards, and only to people who have an
        // work frame.
        for (int k = 0; k < employedCount; k++) {
            int index = getCountValue(people) - k - 1;
            Link link = ((Link[]) people.slots[1])[index];
            if (link.work != null) {
                setBitFlag(24, true, link.flags);
            }
        }
        for (int k = 0; k < homelessCount; k++) {
            int index = getCountValue(people) - k - 1;
            setBitFlag(28, true, ((Link[]) people.slots[1])[index].flags);
        }
        CityLogic.setDirty(true, people);
        district.slots[1] = people;
        cell.slots[2] = district;
        frame.slots[2] = cell;
    }



    /**
     * Price of the building chosen for placement in the district (addAmount(-price) pays it): field
     * 3 of the catalogue record of the type in the district's registry (slot 0, short 0); the
     * catalogue is the game state's (the district's slot 2).
     */
    public static int getChosenPrice(Frame frame) {
        return CityLogic.getEntryValue(getChosenType(CityLogic.getFirst(frame)), 3, CityLogic.getFirst((Frame) frame.slots[2]));
    }

    /** Child index of a container, in the array insertChild fills for its kind. */
    public static Frame childAt(int index, Frame frame) {
        switch (frame.kind) {
            case 56:
            case 62:
            case 125:
            case 155:
            case 164:
                return ((Frame[]) frame.slots[8])[index];
            default:
                return ((Frame[]) frame.slots[2])[index];
        }
    }

    /** The type-table row of a building: entry `level` of the table's slot 1 (see getEntryValue). */
    public static Frame getType(Frame frame) {
        return ((Frame[]) ((Frame) frame.slots[3]).slots[1])[frame.level];
    }

    // Asks for a full redraw of the display.
    public static void repaint(Frame frame) {
        setRedrawFlag(true, CityLogic.getCityRoot());
    }

    /**
     * A pop-up's content (setOwner) goes into the owner widget's children (the map view's area);
     * its slot 5 keeps the pop-up (finishChild), which gets the events of its widgets.
     */
    public static void attachDefault(Frame owner, Frame node) {
        updateChain(owner, node);
    }

    // Takes the text font (slot 3) of source.
    public static void copyStyle(Frame source, Frame target) {
        target.slots[3] = source.slots[3];
    }

    // Moves the cursor (kind 59) to the cell chosen on its map (int 0/1 of slot 1).
    public static void syncCursorCell(Frame cursor) {
        Frame map = (Frame) cursor.slots[1];
        setIntArray0(0, CityLogic.getInt(0, map), cursor);
        setIntArray0(1, CityLogic.getInt(1, map), cursor);
    }

    // No list layout stores a scroll velocity: scrolling moves by whole steps.
    public static int getVelocity(int axis, Frame frame) {
        return 0;
    }

    // Nothing keeps scrolling on its own (see getVelocity).
    public static void stopScrolling(Frame frame) {
    }

    /**
     * Closes the panels of the city view: the 4-way menu in slot 9 and the catalogue in slot 16
     * (closePanel).
     */
    public static void closePanels(Frame node) {
        Frame menu = (Frame) node.slots[9];
        if (menu != null) {
            CityLogic.removeChild(menu, node);
            CityLogic.clearLinks(menu);
            node.slots[9] = null;
        }
        closePanel(false, node);
    }

    /**
     * Opens a panel on the city view: registers it in the view's key collector (kind 122 in slot
     * 15, which handleScreenKey asks first; removeChild takes it out again) and redraws.
     */
    public static void openPanel(Frame panel, Frame node) {
        applyToNodes(panel, (Frame) node.slots[15]);
        updateSoftKeys(node);
    }

    // A panel's owner (kind 127) opens it; otherwise first becomes the parent of second.
    public static void addChild(Frame first, Frame second) {
        switch (second.kind) {
            case 127: {
                openPanel(first, second);
                break;
            }
            default: {
                updateChain(first, second);
                break;
            }
        }
    }

    // Image frame of an icon; a negative frame hides it.
    public static void setFrame(int index, Frame frame) {
        setActive(index >= 0, frame);
        if (index >= 0) {
            updateAnimFrame(index, frame);
        }
    }

    public static void moveToX(short x, Frame frame) {
        setPosition(x, frame.state, frame);
    }

    public static void moveToY(short y, Frame frame) {
        setPosition(frame.level, y, frame);
    }

    // Shows the pop-up and keeps the time it stays in int6[0].
    public static void startTimer(int duration, Frame frame) {
        CityLogic.setParam(0, duration, frame);
        setActive(true, frame);
    }

    // A loader whose entries are already read (slot 4) needs no read pass.
    public static boolean isReady(Frame frame) {
        return frame.slots[4] != null;
    }


    /**
     * Sizes a widget to its children: width and height reach the right and bottom edges of the
     * farthest child in the slot-4 chain (linked through slot 1). A label (kind 150), whose slot 4
     * is its text, takes the width of the text (updateFromTable).
     */
    public static void layout(Frame frame) {
        if (frame.kind == 150) {
            CityLogic.updateFromTable(frame);
            return;
        }
        int width = 0;
        int height = 0;
        for (Frame child = (Frame) frame.slots[4]; child != null; child = (Frame) child.slots[1]) {
            int right = child.level + getShortArray0(0, child);
            int bottom = child.state + child.mode;
            if (right > width) {
                width = right;
            }
            if (bottom > height) {
                height = bottom;
            }
        }
        CityLogic.setSize((short) width, (short) height, frame);
    }

    // A unit joins its map: it is linked into the map's ordered chain (linkNode).
    public static void attach(Frame unit, Frame map) {
        linkNode(unit, map);
    }

    // A frame is busy while its mode is set (CityLogic.isIdle is the opposite).
    public static boolean isBusy(Frame frame) {
        return !CityLogic.isIdle(frame);
    }

    /**
     * Width in pixels of a zero-terminated text (slot 0 of a kind-11 frame) in the font: the sum
     * of the glyph advances, as drawText moves the pen; bytes without a glyph add nothing.
     */
    public static int measureText(Frame text, Frame2 font) {
        byte[] bytes = (byte[]) text.slots[0];
        int width = 0;
        for (int i = 0; bytes[i] != 0; i++) {
            byte ch = bytes[i];
            if (ch != 13 && ch != 31 && ch != 29) {
                width += CityLogic.lookupCost(font.table, ch, true, false, false, font.linked);
            }
        }
        return width;
    }

    /**
     * Takes the focus back to the root when it lies inside the frame (or when the frame is the
     * root itself), so a deactivated or removed widget does not keep it.
     */
    public static void releaseFocus(Frame frame) {
        Frame root = CityLogic.getCityRoot();
        if (frame == root || containsFocus(frame)) {
            root.slots[6] = root;
            setRedrawFlag(true, root);
        }
    }

    /**
     * Release of the kinds without a case of their own in release(): screens of the kind-153
     * family go on to disposeEntity, other kind-78 screens to their base release (releaseRefs),
     * pop-ups release their content (slot 2), widgets their children.
     */
    public static void disposeGeneric(Frame frame) {
        if (existsInChain(frame.kind, (short) 153)) {
            disposeEntity(frame);
        } else if (existsInChain(frame.kind, (short) 78)) {
            CityLogic.releaseRefs(frame);
        } else if (existsInChain(frame.kind, (short) 105)) {
            if (frame.slots[2] != null) {
                release((Frame) frame.slots[2]);
                frame.slots[2] = null;
            }
        } else if (existsInChain(frame.kind, (short) 55)) {
            releaseChildren(frame);
        }
    }

    // Releases every child widget in the slot-4 chain (linked through slot 1).
    public static void releaseChildren(Frame frame) {
        Frame child = (Frame) frame.slots[4];
        while (child != null) {
            Frame next = (Frame) child.slots[1];
            release(child);
            child = next;
        }
    }

    // Release of the kind-153 screens: the kind-97 release (resetState) does the rest.
    public static void disposeEntity(Frame frame) {
        CityLogic.resetState(frame);
    }

    /**
     * Release of the kind-56 containers (56, 62, 125, 155, 164): the children in slot 8 (int6[0]
     * of them) are released and dropped, then the widget children.
     */
    public static void disposeStructure(Frame frame) {
        Frame[] children = (Frame[]) frame.slots[8];
        for (int i = 0; i < getIntArray6(0, frame); i++) {
            if (children[i] != null) {
                release(children[i]);
                children[i] = null;
            }
        }
        CityLogic.setParam(0, 0, frame);
        releaseChildren(frame);
    }

    // City view (kind 127): the pop-up in slot 10 is released.
    public static void releasePopup(Frame view) {
        releaseSlot10(view);
    }

    // City view (kind 127): its soft-key bar (slot 12) and status bar (slot 11) follow the state.
    public static void markSelected(boolean on, Frame view) {
        setActive(on, (Frame) view.slots[12]);
        setActive(on, (Frame) view.slots[11]);
    }

    // A list item is selected while its short 6 is set (setPowered).
    public static boolean isSelected(Frame item) {
        return getShortArray0(6, item) != 0;
    }

    // Copies the rectangle of source (x, y, width, height) to target.
    public static void copyRect(Frame source, Frame target) {
        CityLogic.setRect(source.level, source.state, getShortArray0(0, source), source.mode, target);
    }

    /**
     * Counts one more use of resource id in the manager (byte[32] in slot 0). The first use takes
     * a reference in the shared cache through incrementCount; decrementCount undoes both, and
     * decrementRef frees the entry when the cache count returns to 0.
     */
    public static void retainResource(int id, Frame manager) {
        byte[] counts = (byte[]) manager.slots[0];
        counts[id] = (byte) (counts[id] + 1);
        if (counts[id] == 1) {
            incrementCount(id, manager);
        }
    }

    /**
     * Drops the building held by the map's cursor (map slot 5, cursor slot 2), before the
     * replacement is placed in its cells.
     */
    public static void clearSelection(Frame frame) {
        ((Frame) frame.slots[5]).slots[2] = null;
    }

    /**
     * The city clock (kind 102) runs in play (mode 1) and, while code 22 fast-forwards (mode 0),
     * until the flag is set: at the end of the month (advanceQueue) or when a random event
     * starts (updateState), which ends the fast-forward loop.
     */
    public static boolean isCounting(Frame frame) {
        if (frame.flag == 0 || frame.mode != 0) {
            return true;
        }
        return false;
    }

    /**
     * The daily turn of a district (kind 30): every citizen of its population (slot 1, kind 170,
     * count in int 3) takes its turn.
     */
    public static void advance(Frame frame) {
        Frame people = (Frame) frame.slots[1];
        for (int i = 0; i < CityLogic.getInt(3, people); i++) {
            processTurn(((Link[]) people.slots[1])[i]);
        }
    }

    /**
     * The group of a building type: its category, field 0 of its catalogue record.
     */
    public static int getGroupOf(short type, Frame frame) {
        return CityLogic.getEntryValue(type, 0, frame);
    }

    /**
     * The base capacity of a building type, field 2 of its catalogue record.
     */
    public static int getBaseCapacity(short type, Frame frame) {
        return CityLogic.getEntryValue(type, 2, frame);
    }

    /**
     * The archive object (a text) whose resource index is the given field of a type's catalogue
     * record; the catalogue (kind 167) keeps its archive in slot 4.
     */
    public static Frame lookupEntry(short type, int field, Frame frame) {
        return (Frame) getOrCreateAt(CityLogic.getEntryValue(type, field, frame), (Frame) frame.slots[4]);
    }

    /**
     * First reference to resource id index of the resource manager (kind 34, addResourceUse): the
     * resource and its dependencies are created and loaded or queued.
     */
    public static void requestResource(int index, Frame frame) {
        loadResource(index, (byte) 1, frame);
    }

    /**
     * The index of a citizen's mode value; modes are stored as their index.
     */
    public static int toIndex(short value) {
        return value;
    }


    /**
     * Called on the application context (CityLogic.current) when the application exits: the
     * world in slot 1 writes what is still unsaved, as command -99 does (saveGame), so the
     * city that command -95 has just encoded (applySelection) reaches the record store before
     * notifyDestroyed.
     */
    public static void saveOnExit(Frame frame) {
        saveGame((Frame) frame.slots[1]);
    }

    /**
     * Frees a sound channel at exit: the channel is disabled (releaseFrame), and the Sound of the
     * clip it holds is released and its cell in CityLogic.sounds emptied, as setSound does for
     * the clip it replaces; the channel is left without a clip.
     */
    public static void unload(Frame2 sound) {
        releaseFrame(sound);
        if (sound.next != null) {
            CityLogic.prepareSound();
            int index = sound.next.soundSlot;
            if (hasIndex(index)) {
                ((Sound) CityLogic.sounds.elementAt(index)).release();
                CityLogic.sounds.setElementAt(null, index);
            }
            sound.next = null;
        }
    }

    // Ground tiles (class 0) are drawn in the first pass, under everything else.
    private static boolean isBackgroundTile(byte tile) {
        return classifyByte(tile) == 0;
    }

    public static void placeItem(short kind, int x, int y, Frame map) {
        addUnit(kind, x, y, getCurrentDistrict());
    }

    // A building under construction asks for its cell to be drawn again.
    public static void markForRedraw(int x, int y, Frame district) {
        setRedrawFlag(true, CityLogic.getCityRoot());
    }

    /**
     * Shows a screen on the display (kind 113). A screen shown for the first time gets its root
     * widget, loads its resource and binds it; the one shown before is taken off, the new one's
     * widgets join the display's content under the world, and the focus moves to its root widget.
     */
    public static void attachChild(Frame screen, Frame display) {
        Frame content = (Frame) display.slots[4];
        if (screen.slots[5] == null) {
            CityLogic.createContentFrame(screen);
            ((Frame) screen.slots[5]).slots[5] = screen;
            initChildren(screen);
            Vector queue = (Vector) CityLogic.current.slots[4];
            while (queue.size() > 0) {
                Frame entry = (Frame) queue.elementAt(0);
                queue.removeElementAt(0);
                CityLogic.resume(entry);
            }
            bindResources(screen);
            updateChain((Frame) screen.slots[5], (Frame) screen.slots[6]);
        }
        Frame shown = (Frame) display.slots[1];
        if (shown != null) {
            updateChain(null, shown);
            // A screen taken off the stack (int 2 counts its places there) is released, and its
            // resources with it, so the next screen made from them starts from fresh objects.
            if (CityLogic.getInt(2, shown) == 0 && shown != screen) {
                release(shown);
            }
        }
        display.slots[1] = screen;
        if (content.slots[2] == null) {
            updateChain(CityLogic.getCityRoot(), content);
        }
        updateChain(content, screen);
        // A screen whose object 1 is a focusable list (prepareLinks keeps it in slot 8) gives
        // the focus to the list's selected item; other screens keep it on their root widget.
        if (screen.slots.length > 8 && screen.slots[8] != null && screen.slots[8] == screen.slots[7]) {
            Frame list = (Frame) screen.slots[8];
            refreshNode(CityLogic.getItemAt(getIntArray5(2, list), list));
        } else {
            CityLogic.getCityRoot().slots[6] = screen.slots[5];
        }
    }

    // Whether a category list holds the category.
    public static boolean containsCategory(short category, Frame list) {
        int[] values = (int[]) list.slots[1];
        for (int k = 0; k < values.length; k++) {
            if (values[k] == category) {
                return true;
            }
        }
        return false;
    }
}
