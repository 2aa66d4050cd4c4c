import javax.microedition.lcdui.Image;

public final class CityController {

	public static void encodeState(Frame out, Frame item) {
		switch (item.kind) {
		default:
			writeByte((byte)item.flag, out);
			writeByte((byte)item.mode, out);
			writeByte((byte)CityLogic.readSlot(1, item), out);
			writeByte((byte)item.level, out);
			writeByte((byte)item.state, out);
			writeByte((byte)CityLogic.readSlot(0, item), out);
			break;

		case 19:
		case 41:
			writeByte((byte)item.flag, out);
			writeByte((byte)item.mode, out);
			break;

		case 83:
			writeByte((byte)item.mode, out);
			CityLogic.writeShort((short)CityLogic.readCount(4, item), out);
			CityLogic.writeShort((short)CityLogic.readCount(5, item), out);
			writeByte((byte)item.flag, out);
			writeByte((byte)CityLogic.readCount(2, item), out);
			writeByte((byte)CityLogic.readCount(3, item), out);
			writeByte((byte)CityLogic.readCount(1, item), out);
			writeByte((byte)CityLogic.readCount(0, item), out);
			break;

		case 160:
			CityLogic.writeShort((short)CityLogic.readCount(1, item), out);
			writeByte((byte)item.mode, out);
			if(item.flag != 0)
				writeByte((byte)1, out);
			else
				writeByte((byte)0, out);
			writeByte((byte)CityLogic.readCount(0, item), out);
			break;

		case 158:
		{
			// Entries in state 3 are skipped; the output is padded to 200 entries of 6 bytes.
			int total = 0;
			for(int group = 0; group < 3; group++)
			{
				byte groupIndex = (byte)group;
				short groupSize = ((short[])item.slots[4])[groupIndex];
				int liveCount = 0;
				for(int j = 0; j < groupSize; j++)
					if((byte)((Frame[][])item.slots[3])[groupIndex][j].state != 3)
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

			for(; total < 200; total++)
			{
				for(int l = 0; l < 6; l++)
					writeByte((byte)0, out);

			}

			break;
		}

		case 170:
			CityLogic.writeShort((short)CityLogic.readCount(3, item), out);
			CityLogic.writeShort((short)((int[])item.slots[3])[2], out);
			CityLogic.writeShort((short)((int[])item.slots[3])[3], out);
			for(int i1 = 0; i1 < 7; i1++)
			{
				byte category = (byte)i1;
				int matches = 0;
				for(int j1 = 0; j1 < CityLogic.readCount(3, item); j1++)
				{
					if(makeContext(((Link[])item.slots[1])[j1].category) == category)
						matches++;
				}

				CityLogic.writeShort((short)matches, out);
			}

			break;

		case 102:
			CityLogic.writeInt(CityLogic.readCount(0, item), out);
			writeByte((byte)CityLogic.readCount(1, item), out);
			CityLogic.writeInt(CityLogic.readCount(2, item), out);
			writeByte((byte)item.level, out);
			encodeState(out, (Frame)item.slots[1]);
			encodeState(out, (Frame)item.slots[5]);
			encodeState(out, (Frame)item.slots[3]);
			encodeState(out, (Frame)item.slots[2]);
			break;

		case 58:
			if(item.flag != 0)
			{
				Frame current = CityLogic.getChild22(CityLogic.getCurrent());
				if(checkFlag162(current))
					writeByte((byte)1, out);
				else
					writeByte((byte)0, out);
				if(checkStatus162(current))
					writeByte((byte)1, out);
				else
					writeByte((byte)0, out);
				CityLogic.writeInt(3, out);
				writeByte((byte)1, out);
				item.flag = 0;
				setActive2(true, out);
			}
			break;

		case 101:
			byte hasChild;
			if((Frame)item.slots[2] != null)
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
				for(int k1 = 0; k1 < 10; k1++)
					writeByte((byte)0, out);

			for(int i2 = 0; i2 < 1; i2++)
				writeByte(((byte[])item.slots[1])[i2], out);

			writeByte((byte)item.mode, out);
			writeByte((byte)item.level, out);
			writeByte((byte)CityLogic.readCount(1, item), out);
			if(item.flag != 0)
				writeByte((byte)1, out);
			else
				writeByte((byte)0, out);
			writeByte((byte)CityLogic.readCount(0, item), out);
			break;

		case 118:
			for(int j2 = 0; j2 < 5; j2++)
				CityLogic.writeShort((short)((int[])item.slots[5])[j2], out);

			break;

		case 16:
			if(1 != CityLogic.readCount(1, item))
				setIntArray0(1, 1, item);
			CityLogic.seekTo(0, item);
			int itemFlag;
			if(hasItems(item))
				itemFlag = 1;
			else
				itemFlag = 0;
			writeByte((byte)itemFlag, out);
			CityLogic.writeBytes((byte[])item.slots[1], CityLogic.readCount(0, item), out);
			item.flag = 0;
			break;
		}
	}

	public static boolean matchesSlot(int key, Frame frame)
	{
		switch(frame.kind)
		{
		default:
			return false;

		case 105:
		case 81:
			if(isEnabled(frame) && hasContent(frame))
				return true;
			return false;

		case 68:
		case 143:
			if(key == 6)
				CityLogic.setPowered(true, (Frame)frame.slots[3]);
			else
			if(key == 5)
				CityLogic.setPowered(true, (Frame)frame.slots[4]);
			return false;

		case 108:
		{
			if(isEnabled(frame) && hasContent(frame) && 0 == (byte)((short[])frame.slots[3])[0])
			{
				boolean handled;
				int command;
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
				command = 8;
				switch(key)
				{
				case 2:
					command = 3;
					break;

				case 6:
					CityLogic.setVisible(false, frame);
					handleCase((byte)0, (Frame)frame.slots[1]);
					CityLogic.getShortC2(CityLogic.getCurrent());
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

		case 127:
		{
			boolean handled;
			if(matchesSlot(key, (Frame)frame.slots[15]))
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
						int mode = key - 8;
						if(mode != getIntArray6(0, (Frame)control.slots[1]))
						{
							setSpeed(false, control);
							setMode(mode, (Frame)control.slots[1]);
							setIntArray0(0, mode, CityLogic.readInt(CityLogic.getCurrent()));
						} else
						{
							setSpeed(!CityLogic.initTable3(control), control);
						}
						break;

					default:
						consumed = false;
						break;
					}
				}
				handled = consumed;
			}
			Frame map = (Frame)frame.slots[14];
			Frame child12 = CityLogic.initChild12(map);
			Frame child2c = getChild2c(map);
			Frame child2b = getChild2b(child2c);
			Frame child8 = CityLogic.initChild8(child2b);
			Frame target = CityLogic.resetState2(CityLogic.initChild12(map));
			if(handled)
				return true;
			if(isIdle(frame))
				return true;
			boolean result = true;
			switch(key)
			{
			default:
				result = false;
				break;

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
				setHeading((byte)heading, target);
				CityLogic.refreshSchedule(false, frame);
				drawFrames(frame);
				break;

			case 5:
				if(CityLogic.hasNoOwner(child12))
				{
					if(CityLogic.hasOpenPath(target))
					{
						moveBy(-getOffset(getChild2b(child2c)), child2c);
						addUnit(getShortField0(child8), getHeightOrDefault(target), getSizeOrDefault(target), child2b);
						clearBuffer(child12);
						drawFrames(frame);
						pushByte((byte)3);
					} else
					{
						pushByte((byte)4);
					}
				} else
				{
					((Frame)((Frame)frame.slots[13]).slots[7]).mode = 0;
					handleCase((byte)1, frame);
				}
				setFlag6(true, CityLogic.getCurrent());
				CityLogic.getShortC2(CityLogic.getCurrent());
				break;

			case 6:
				if(CityLogic.hasNoOwner(child12))
				{
					clearBuffer(child12);
					setFlag6(true, CityLogic.getCurrent());
				} else
				if(!CityLogic.isNonZeroI((Frame)frame.slots[13]))
				{
					result = true;
				} else
				{
					result = false;
				}
				drawFrames(frame);
				if(result)
					CityLogic.getShortC2(CityLogic.getCurrent());
				break;
			}
			return result;
		}

		case 122:
			for(int i = 0; i < CityLogic.readCount(0, frame); i++)
				if(matchesSlot(key, ((Frame[])frame.slots[1])[i]))
					return true;
			return false;

		case 121:
			if(isEnabled(frame) && hasContent(frame) && 1 != (byte)frame.state)
			{
				if(key == 6)
				{
					resetFlags(frame);
					handleCase((byte)7, (Frame)frame.slots[1]);
				}
			}
			return true;

		case 139:
			if(isEnabled(frame) && hasContent(frame))
			{
				switch(key)
				{
				case 6:
					CityLogic.postCommand(18, (Frame)frame.slots[1]);
					break;
				}
			}
			return true;
		}
	}

	public static Object readValue(byte type, boolean readType, boolean extra, Frame frame)
	{
		Object value = null;
		// 0 reads a new value, 1 is null, larger numbers refer back to values read before.
		short marker = CityLogic.isNonZero(frame);
		if(0 == marker)
		{
			byte valueType = type;
			if(readType)
				valueType = readByte(frame);
			int index = CityLogic.readCount(2, frame);
			setIntArray0(2, index + 1, frame);
			Object values[] = (Object[])frame.slots[5];
			Object result = null;
			switch(valueType)
			{
			case 18:
				result = readBytes(readInt2(frame), frame);
				break;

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

			case 12:
			{
				Table table = new Table();
				result = table;
				table.keys = (short[])readValue((byte)5, false, false, frame);
				table.info = (BlockInfo)readValue((byte)-22, true, false, frame);
				break;
			}

			case 15:
			{
				Frame child = new Frame(145);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 14:
			{
				Frame child = new Frame(148);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 11:
			{
				Frame child = new Frame(4);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 10:
			{
				Frame child = new Frame(150);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 9:
			{
				Frame child = new Frame(25);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 8:
			{
				Frame child = new Frame(137);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 7:
			{
				Frame child = new Frame(168);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 6:
			{
				Frame child = new Frame(55);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 2:
			{
				// Rebuilds the image bytes around the stored sections, then decodes them.
				ImageCell cell = new ImageCell();
				result = cell;
				int length = readInt2(frame);
				int dataLength = length;
				short paletteSize = CityLogic.isNonZero(frame);
				short extraSize = CityLogic.isNonZero(frame);
				isNonZeroI(frame);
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
				byte buffer[] = new byte[headerSize + (4 + dataLength - 21 + 10 + 4)];
				int pos = CityLogic.writeSection(frame, 17, buffer, writeString("", buffer, 0)) + paletteBytes;
				if(extraSize > 0)
				{
					buffer[pos++] = 0;
					buffer[pos++] = 0;
					buffer[pos++] = (byte)(extraSize >>> 8);
					buffer[pos++] = (byte)(extraSize & 0xff);
					pos = CityLogic.writeSection(frame, extraSize + 4, buffer, writeString("", buffer, pos));
				}
				writeString("", buffer, CityLogic.writeSection(frame, dataLength - 21, buffer, writeString("", buffer, CityLogic.writeSection(frame, 4, buffer, pos))));
				byte palette[] = (byte[])readValue((byte)3, false, false, frame);
				int paletteLength = palette.length - 4;
				buffer[33] = 0;
				buffer[34] = 0;
				buffer[35] = (byte)(paletteLength >>> 8);
				buffer[36] = (byte)(paletteLength & 0xff);
				writeString("", buffer, 37);
				System.arraycopy(palette, 0, buffer, 41, palette.length);
				Image image = Image.createImage(buffer, 0, buffer.length);
				cell.width = (short)image.getWidth();
				cell.height = (short)image.getHeight();
				cell.image = image;
				break;
			}

			case 5:
			{
				int count = CityLogic.isNonZero(frame) << 3;
				short shorts[] = new short[count];
				for(int i3 = 0; i3 < count; i3++)
					shorts[i3] = CityLogic.readPackedShort(frame);

				result = shorts;
				break;
			}

			case 4:
			{
				Frame2 record = new Frame2(1);
				record.values = (short[])readValue((byte)5, false, false, frame);
				record.counts = new short[readInt2(frame)];
				record.counts[0] = CityLogic.isNonZero(frame);
				result = record;
				break;
			}

			case 3:
				result = readBytes(4 + CityLogic.isNonZero(frame) * 3, frame);
				break;

			case -2:
				result = new Boolean(isNonZeroI(frame));
				break;

			case 1:
			{
				Frame child = new Frame(120);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case 16:
			{
				Frame child = new Frame(11);
				result = child;
				CityLogic.applyState(frame, child);
				break;
			}

			case -3:
				result = new Byte(readByte(frame));
				break;

			case -4:
				result = new Short(CityLogic.isNonZero(frame));
				break;

			case -6:
				result = new Integer(readInt2(frame));
				break;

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
			short offset = (short)(marker - 2);
			int tableCount = CityLogic.readCount(5, frame);
			for(int j = 0; j < tableCount; j++)
			{
				Frame table = ((Frame[])frame.slots[3])[j];
				if(table != null)
				{
					if(offset < CityLogic.readCount(3, table))
						return ((Object[])table.slots[4])[offset];
					offset = (short)(offset - CityLogic.readCount(3, table));
				}
			}

			if(offset < CityLogic.readCount(4, frame))
				value = ((Object[])frame.slots[5])[offset];
			else
				value = null;
		}
		return value;
	}
}
