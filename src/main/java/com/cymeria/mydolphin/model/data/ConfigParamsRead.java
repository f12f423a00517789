/*
 * Builds the three-byte request that asks the device for one configuration parameter, and decodes
 * the device's reply into a Java value. getBytes puts the marker and the chosen CommandType code
 * into a packet and then applies DolphinData's updateCRC to it. getAck is static and needs no
 * instance: it finds the marker in a reply, reads the command and error bytes, and decodes the
 * payload by command type into an enum, number, string, WeeklyTimerData, array or Error. The
 * nested enums map wire byte codes to values through linear-search get methods that return null
 * for unknown codes.
 */
package com.cymeria.mydolphin.model.data;

import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;

import java.util.Arrays;

public class ConfigParamsRead extends DolphinData {

	public static final String UUID = "0000fffa-0000-1000-8000-00805f9b34fb";
	/**
	 * Set only by the constructor, and left null when null is passed; getBytes reads its CODE
	 * without a check, so callers must supply a command.
	 */
	private CommandType mCommandType;

	public ConfigParamsRead(CommandType commandType) {
		if (commandType == null)
			return;
		this.mCommandType = commandType;
	}

	public CommandType getCommandType() {
		return mCommandType;
	}

	@Override
	public byte[] getBytes() {
		byte command = mCommandType.CODE;
		byte[] packet = new byte[3];
		// The third byte starts at zero before updateCRC is applied to the whole packet.
		Arrays.fill(packet, (byte) 0x00);
		// start-of-packet marker
		packet[0] = MARKER;
		packet[1] = command;
		updateCRC(packet);
		return packet;

	}
	public static int getAckDataLength() {
		return 47;
	}

	/**
	 * Returns null when the payload marks the value as absent or the command has no decoder.
	 * Returns an Error when no marker is found, the marker is the last byte, the error byte is not
	 * NOERR, or the command byte is unknown; that last case is reported as mErrorCode = NOERR.
	 * Otherwise returns the decoded value.
	 */
	public static Object getAck(byte[] packet) {
		Object result = null;
		int packetLength = packet.length;
		int packetIndex = 0;
		// Leaves packetIndex on the byte after the first MARKER, or equal to the length when there
		// is none, which the check below turns into an invalid-packet Error.
		for (packetIndex = 0; packetIndex < packetLength; packetIndex++) {
			if (packet[packetIndex] == MARKER) {
				packetIndex++;
				break;
			}
		}
		if (packetIndex < packetLength) {

			// reading the command type:
			CommandType commandType = CommandType.get(packet[packetIndex]);
			packetIndex++;

			// reading the error code:
			ErrorCode errorCode = null;
			// The error byte is an ordinal into ErrorCode; a negative or too-large byte leaves
			// errorCode null, which is reported as an Error below.
			if (packet[packetIndex] >= 0 && packet[packetIndex] < ErrorCode.values().length) {
				errorCode = ErrorCode.values()[packet[packetIndex]];
			}

			packetIndex++;
			if (errorCode == ErrorCode.NOERR && commandType != null) {
				switch (commandType) {
				case Feature_Enable_OR_Disable: {
					// Only the second of the two payload bytes carries feature bits; see
					// Feature.getFeatures.
					result = Feature.getFeatures(new byte[]{packet[packetIndex],packet[packetIndex+1]});
				}
				break;
				case FW_version: {
					if (packet[packetIndex] != (byte) 0xFF) {
						// Copies 43 payload bytes, leaving 0xFF bytes as zero while still
						// advancing; trim then removes those zeros from the ends of the string.
						byte[] buf = new byte[43];
						for (int i = 0; i < buf.length; i++) {
							if (packet[packetIndex] != (byte) 0xFF)
								buf[i] = packet[packetIndex];
							packetIndex++;
						}
						result = new String(buf).trim();
					}
				}
				break;
				case MMI_delay_selection: {
					if (packet[packetIndex] != 255)
						result = MMI_delay_selection.get(packet[packetIndex]);
				}
				break;
				case Owner_of_Weekly_Timer_and_Delay: {
					if (packet[packetIndex] != 255)
						result = Owner_of_Weekly_Timer_and_Delay.get(packet[packetIndex]);
				}
				break;
				case PS_State: {
					if (packet[packetIndex] != 255) {
						result = PS_state.get(packet[packetIndex]);
						// The programing state is reported to callers as hold.
						if (result == PS_state.programing)
							result = PS_state.hold;
					}
				}
				break;
				case Pool_Length: {
					if (packet[packetIndex] != (byte) 0xFF)
						result = (int) packet[packetIndex];
				}
				break;
				case Climbing_Period: {
					if (packet[packetIndex] != (byte) 0xFF)
						result = (int) packet[packetIndex];
				}
				break;
				case Cycle_Time: {
					Integer firstTime = null;
					if ( packet[packetIndex] != (byte) 0xFF )
						firstTime = (packet[packetIndex] & 0xFF) * 6;
					if ( packet[packetIndex] != (byte) 0xFF )
						result = (packet[packetIndex] & 0xFF) * 6;
					else
						result = firstTime;

                    String second = "" +  Integer.toHexString(packet[packetIndex] & 0xFF);
                    String first = "" + Integer.toHexString(packet[packetIndex + 1] & 0xFF);
                    String word = first + "" + second;

                }
				break;
				case Working_Clean_Mode: {
					if (packet[packetIndex] != 255)
						result = CleanMode.get(packet[packetIndex]);
				}
				break;
                case Weekly_Program:{
                    if (!DolphinDataManager.getInstance().isWaveSelected()){
                        result = new WeeklyTimerData();
                        WeeklyTimerData data = (WeeklyTimerData) result;
                        // Each entry takes three bytes, a day followed by the two bytes handed to
                        // Time; reading stops at the packet end or at the first negative byte,
                        // such as 0xFF. When isWaveSelected is true nothing is decoded and result
                        // stays null.
                        while (packetIndex < packet.length && packet[packetIndex] != 0xFF) {
                            if (packet[packetIndex] < 0)
                                break;
                            byte day = packet[packetIndex];
                            packetIndex++;
                            // Java evaluates arguments left to right, so Time gets the byte at
                            // packetIndex first and then the next one.
                            Time time = new Time(packet[packetIndex], packet[++packetIndex]);
                            data.setDay(day, time);
                            packetIndex++;
                        }
                    }
                }
                break;
				case repeat_weekly_scheduler_flag: {
					if (packet[packetIndex] != 255)
						result = (packet[packetIndex] == 0x01);
				}
				break;
				case delay_time: {
                    if (!DolphinDataManager.getInstance().isWaveSelected()){
                        // The two bytes form an unsigned little-endian value, low byte first:
                        // 0x2C, 0x01 gives 44 + 256 = 300. Only when both bytes are 0xFF is no
                        // value returned.
                        if ( packet[packetIndex] != (byte) 0xFF || packet[packetIndex+1] != (byte) 0xFF ) {
                            int delay =  packet[packetIndex] & 0xff;
                            delay |= ((int)packet[packetIndex+1] & 0xff)  << 8;
                            result = delay;
                        }
                    }
				}
				break;
				case RTC: {
					if (packet[packetIndex] != 255)
						result = new Object[]{((int) packet[packetIndex]), new Time(packet[++packetIndex], packet[++packetIndex])};
				}
				break;
				default:
                    Log.d("", "");
				}
			} else {
				result = new Error("mErrorCode = " + errorCode);
			}
		} else {
			result = new Error("invalid packet " + DolphinData.toString(packet));
		}
		return result;
	}

	public enum CommandType {
		Cycle_Time((byte) 0x01),
		Climbing_Period((byte) 0x02),
		delay_time((byte) 0x03),
		Weekly_Program((byte) 0x04),
		Working_Clean_Mode((byte) 0x05),
		repeat_weekly_scheduler_flag((byte) 0x06),
		number_of_weeks_passed_from_BIST_RTC_burning((byte) 0x07),
		Pool_Length((byte) 0x08),
		RTC((byte) 0x09),
		FW_version((byte) 0x0A),
		Feature_Enable_OR_Disable((byte) 0x0B),
		Read_COM_board_serial_number((byte) 0x0C),
		PS_State((byte) 0x0D),
		Owner_of_Weekly_Timer_and_Delay((byte) 0x0E),
		MMI_delay_selection((byte) 0x0F),
		Delay_mode_set_time((byte) 0x10),
        Led_Settings((byte) 0x24),
        SelfTest((byte) 0x14),
		SelfTest_OK((byte) 0x32),
		SelfTest_Error((byte) 0x34);

		public final byte CODE;

		private CommandType(byte code) {
			CODE = code;
		}


		/**
		 * Linear search by wire code; returns null for codes no constant declares, for example
		 * 0x11.
		 */
		public static CommandType get(byte code) {
			if ( code == SelfTest_OK.CODE ||
					code == SelfTest_Error.CODE)
				Log.d("", "");
			for (CommandType item : values()) {
				if (item.CODE == code)
					return item;
			}
			return null;
		}
	}

	public enum ErrorCode {
		NOERR,
		CRC_ERROR,
		WRONG_PARAMETER_REQUEST,
		ERROR_TBD,
		FLASH_MEMORY_ERROR
	}

	public enum CleanMode{
		regular((byte)0x01),
		floor_only((byte)0x01),
		ultraclean((byte)0x02),
		swimmer((byte)0x03),
		waterline((byte)0x04),
		fast_mode((byte)0x05),
		line_to((byte)0x06),
		dynamic_fast_clean((byte) 0x07),
		tic_tac((byte) 0x98);

		public final byte CODE;
		CleanMode(byte code){
			this.CODE = code;
		}
		/**
		 * Returns the first constant in declaration order that has the code, so 0x01 yields
		 * regular rather than floor_only.
		 */
		public static CleanMode get(byte code){
			for (CleanMode cleanMode : values()){
				if (cleanMode.CODE == code)
					return cleanMode;
			}
			return null;
		}
	}
	public enum Feature{
		speed, weekly_timer, delayed_start, filter_status;


		/**
		 * Builds an array indexed by ordinal that holds each enabled feature and null for disabled
		 * ones, from the bits of lastDigits[1]: 8 speed, 2 weekly_timer, 4 delayed_start, 1
		 * filter_status. For example, 0x0A enables speed and weekly_timer.
		 */
		private static Feature[] getFeatures(byte[] lastDigits){

			Feature[] result = new Feature[Feature.values().length];
			if ((lastDigits[1] & 8) > 0)
				result[speed.ordinal()] = speed;
			if ((lastDigits[1] & 2) > 0)
				result[weekly_timer.ordinal()] = weekly_timer;
			if ((lastDigits[1] & 4) > 0)
				result[delayed_start.ordinal()] = delayed_start;
			if ((lastDigits[1] & 1) > 0)
				result[filter_status.ordinal()] = filter_status;
			return result;
		}
		/**
		 * True when this feature's slot in the getFeatures result holds it, meaning its bit is
		 * set.
		 */
		private boolean enabled(byte[] lastDigits){
			return getFeatures(lastDigits)[ordinal()] == this;
		}
	}

	public enum PS_state{
		off((byte) 0x00),
		on((byte) 0x01),
		hold((byte) 0x02),
		programing((byte) 0x03),
		bist((byte) 0x04),;

		public final byte CODE;

		PS_state(byte code) {
			this.CODE = code;
		}

		public static PS_state get(byte code){
			for (PS_state key : PS_state.values()) {
				if (key.CODE == code)
					return key;
			}
			return null;
		}
	}
	public enum Owner_of_Weekly_Timer_and_Delay {
		MMI((byte) 0x00),
		RA((byte) 0x01);
		public final byte CODE;
		Owner_of_Weekly_Timer_and_Delay(byte code) {
			this.CODE = code;
		}
		public static Owner_of_Weekly_Timer_and_Delay get(byte code){
			for (Owner_of_Weekly_Timer_and_Delay owner : values())
				if ( owner.CODE == code )
					return owner;
			return null;
		}
	}

	public enum MMI_delay_selection {
		NONE((byte) 0x00),
		SHORT((byte) 0x01),
		LONG((byte) 0x02);
		public final byte CODE;
		MMI_delay_selection(byte code) {
			this.CODE = code;
		}
		public static MMI_delay_selection get(byte code){
			for (MMI_delay_selection selection : values())
				if ( selection.CODE == code )
					return selection;
			return null;
		}

	}
}
