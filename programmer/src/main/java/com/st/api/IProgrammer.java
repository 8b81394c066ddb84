/*
 * Declares the native device library for JNA, together with the C structures it exchanges with the
 * GUI. Each structure lists its fields in FieldOrder, and that order, with each field's type and
 * array length, must match the C layout exactly. A constructor that takes a Pointer wraps memory
 * owned by the native side and calls read() at once to copy it into the Java fields. The
 * ByReference subclasses turn a structure-typed field into a pointer to a structure instead of an
 * embedded copy.
 */
package com.st.api;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

/**
 * The native device library, reached with JNA, and the C structures it shares with the GUI.
 * Lists of structures come back as a pointer to their first element (read with toArray) or as a
 * NULL-terminated array of pointers (read with getPointerArray).
 */
public interface IProgrammer extends Library {

	/** Message kinds of the log callback, passed as their ordinals. */
	enum MSGTYPE {
		/**
		 * The constants travel as their ordinals (Normal is 0, Info is 1, and so on), so inserting
		 * or reordering a constant changes every number the native side sees.
		 */
		Normal, Info, GreenInfo, Title, Warning, Error, Verbosity_1, Verbosity_2, Verbosity_3,
		GreenInfoNoPopup, WarningNoPopup, ErrorNoPopup, LogGuiNoDisplay
	}

	// ----------------------------------------------------------------- structures

	@Structure.FieldOrder({ "deviceId", "revisionId", "name", "type", "cpu", "flashSize", "bootloaderVersion", "board", "series" })
	class generalInf extends Structure {
		// A Java short maps to a 16-bit C integer.
		public short deviceId;
		// Fixed-length byte arrays are C char arrays embedded in the structure; their Java lengths
		// define the layout, so each must equal the native length.
		public byte[] revisionId = new byte[8];
		public byte[] name = new byte[100];
		public byte[] type = new byte[30];
		public byte[] cpu = new byte[20];
		public int flashSize;
		public int bootloaderVersion;
		public byte[] board = new byte[100];
		public byte[] series = new byte[32];

		// The no-argument constructor lets JNA allocate the memory, as needed when a structure is
		// passed into a native call.
		public generalInf() {
		}

		public generalInf(Pointer p) {
			// Uses the memory at p without copying it; read() copies it into the fields now, and
			// later native changes are only seen after another read().
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "swdFreq", "swdFreqNumber", "jtagFreq", "jtagFreqNumber" })
	class frequencies extends Structure {
		public int[] swdFreq = new int[12];
		public int swdFreqNumber;
		public int[] jtagFreq = new int[12];
		public int jtagFreqNumber;
	}

	@Structure.FieldOrder({ "dbgPort", "index", "serialNumber", "firmwareVersion", "targetVoltage", "accessPortNumber",
			"accessPort", "connectionMode", "resetMode", "isOldFirmware", "freq", "frequency", "isBridge", "shared",
			"board", "DBG_Sleep", "speed" })
	class debugConnectParameters extends Structure {
		public int dbgPort;
		public int index;
		public byte[] serialNumber = new byte[33];
		public byte[] firmwareVersion = new byte[20];
		public byte[] targetVoltage = new byte[5];
		public int accessPortNumber;
		public int accessPort;
		public int connectionMode;
		public int resetMode;
		public int isOldFirmware;
		// A Structure field without ByReference is embedded by value, so all four frequencies
		// fields sit inline in this structure.
		public frequencies freq;
		public int frequency;
		public int isBridge;
		public int shared;
		public byte[] board = new byte[100];
		public int DBG_Sleep;
		public int speed;

		public debugConnectParameters() {
		}

		public debugConnectParameters(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "serialNumberJlk", "accessPortNumberJlk", "accessPortJlk", "connectionModeJlk",
			"resetModeJlk", "speed" })
	class jlinkConnectParameters extends Structure {
		public int serialNumberJlk;
		public int accessPortNumberJlk;
		public int accessPortJlk;
		public int connectionModeJlk;
		public int resetModeJlk;
		public int speed;

		public jlinkConnectParameters() {
		}

		public jlinkConnectParameters(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "portName", "baudrate", "parity", "dataBits", "stopBits", "flowControl", "statusRTS",
			"statusDTR", "noinitBits", "rdu", "tzenreg" })
	class usartConnectParameters extends Structure {
		public byte[] portName = new byte[100];
		public int baudrate;
		public int parity;
		// A Java byte is one C byte; JNA pads the following float to the native alignment.
		public byte dataBits;
		public float stopBits;
		public int flowControl;
		public int statusRTS;
		public int statusDTR;
		public int noinitBits;
		public int rdu;
		public int tzenreg;

		public usartConnectParameters() {
		}

		public usartConnectParameters(Pointer p) {
			super(p);
			read();
		}
	}

	/**
	 * No constructor takes a Pointer, so this structure is only filled in Java and passed to
	 * native code, never read back from native memory.
	 */
	@Structure.FieldOrder({ "baudrate", "crcPol", "direction", "cpha", "cpol", "crc", "firstBit", "frameFormat",
			"dataSize", "mode", "nss", "nssPulse", "delay" })
	class spiConnectParameters extends Structure {
		public int baudrate;
		public int crcPol;
		public int direction;
		public int cpha;
		public int cpol;
		public int crc;
		public int firstBit;
		public int frameFormat;
		public int dataSize;
		public int mode;
		public int nss;
		public int nssPulse;
		public int delay;
	}

	@Structure.FieldOrder({ "add", "br", "sm", "am", "af", "df", "dnf", "rt", "ft" })
	class i2cConnectParameters extends Structure {
		public int add;
		public int br;
		public int sm;
		public int am;
		public int af;
		public int df;
		public int dnf;
		public int rt;
		public int ft;
	}

	@Structure.FieldOrder({ "br", "mode", "ide", "rtr", "fe", "fifo", "fm", "fs", "fbn" })
	class canConnectParameters extends Structure {
		public int br;
		public int mode;
		public int ide;
		public int rtr;
		public int fe;
		public int fifo;
		public int fm;
		public int fs;
		public int fbn;
	}

	@Structure.FieldOrder({ "usb_index", "rdu", "tzenreg" })
	class dfuConnectParameters extends Structure {
		// A Pointer field holds a raw address, and JNA reads nothing behind it automatically.
		public Pointer usb_index;
		public int rdu;
		public int tzenreg;
	}

	@Structure.FieldOrder({ "usbIndex", "serialNumber", "dfuInterfaceName" })
	class dfuDeviceInfo extends Structure {
		public byte[] usbIndex = new byte[10];
		public byte[] serialNumber = new byte[100];
		public byte[] dfuInterfaceName = new byte[100];

		public dfuDeviceInfo() {
		}

		public dfuDeviceInfo(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "sectorNum", "sectorSize" })
	class deviceSector extends Structure {
		// A field of this type is a C pointer to a deviceSector; JNA reads only the first element,
		// and further elements are read with toArray.
		public static class ByReference extends deviceSector implements Structure.ByReference {
		}

		public int sectorNum;
		public int sectorSize;
	}

	@Structure.FieldOrder({ "filePath", "deviceName", "deviceType", "deviceStartAddress", "deviceSize", "pageSize",
			"sectorsTypeNbr", "sectors" })
	class externalLoader extends Structure {
		public static class ByReference extends externalLoader implements Structure.ByReference {
		}

		public byte[] filePath = new byte[200];
		public byte[] deviceName = new byte[100];
		public int deviceType;
		public int deviceStartAddress;
		public int deviceSize;
		public int pageSize;
		public int sectorsTypeNbr;
		// Points to the first sector description; the rest are read with toArray.
		public deviceSector.ByReference sectors;

		public externalLoader() {
		}

		public externalLoader(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "externalLoaderNbr", "externalLoader" })
	class externalStorageInfo extends Structure {
		public int externalLoaderNbr;
		// Points to the first loader; the others are read with toArray.
		public externalLoader.ByReference externalLoader;

		public externalStorageInfo() {
		}

		public externalStorageInfo(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "index", "size", "address" })
	class bankSector extends Structure {
		public static class ByReference extends bankSector implements Structure.ByReference {
		}

		public int index;
		public int size;
		public int address;
	}

	@Structure.FieldOrder({ "sectorsNumber", "sectors" })
	class deviceBank extends Structure {
		public static class ByReference extends deviceBank implements Structure.ByReference {
		}

		public int sectorsNumber;
		public bankSector.ByReference sectors;
	}

	@Structure.FieldOrder({ "banksNumber", "banks" })
	class storageStructure extends Structure {
		public int banksNumber;
		public deviceBank.ByReference banks;

		public storageStructure() {
		}

		public storageStructure(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "address", "size", "data" })
	class segmentData_C extends Structure {
		public static class ByReference extends segmentData_C implements Structure.ByReference {
		}

		public int address;
		public int size;
		// A raw address, so the segment's bytes are read from it explicitly.
		public Pointer data;
	}

	@Structure.FieldOrder({ "fileType", "segmentsNbr", "segments" })
	class fileData_C extends Structure {
		public int fileType;
		public int segmentsNbr;
		public segmentData_C.ByReference segments;

		public fileData_C() {
		}

		public fileData_C(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "value", "description" })
	class bitValue_C extends Structure {
		public int value;
		// A Java String field maps to a C char pointer; read() copies the text it points to.
		public String description;

		public bitValue_C() {
		}

		public bitValue_C(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "multiplier", "offset" })
	class bitCoefficient_C extends Structure {
		public static class ByReference extends bitCoefficient_C implements Structure.ByReference {
		}

		public int multiplier;
		public int offset;
	}

	@Structure.FieldOrder({ "name", "description", "wordOffset", "bitOffset", "bitWidth", "access", "valuesNbr",
			"values", "equation", "reference", "bitValue", "valLine" })
	class bit_C extends Structure {
		public String name;
		public String description;
		public int wordOffset;
		public int bitOffset;
		public int bitWidth;
		public int access;
		public int valuesNbr;
		// Kept as a plain Pointer, so the values are not read with the structure and must be read
		// from this address explicitly.
		public Pointer values;
		public bitCoefficient_C.ByReference equation;
		public Pointer reference;
		public int bitValue;
		public int valLine;

		public bit_C() {
		}

		public bit_C(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "name", "bitsNbr", "bits" })
	class category_C extends Structure {
		public String name;
		public int bitsNbr;
		// Kept as a plain Pointer, so the bits are not read with the category and are read
		// separately.
		public Pointer bits;

		public category_C() {
		}

		public category_C(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "size", "address", "access", "categoriesNbr", "categories" })
	class bank_C extends Structure {
		public int size;
		public int address;
		public int access;
		public int categoriesNbr;
		// Kept as a plain Pointer, so the categories are read separately.
		public Pointer categories;

		public bank_C() {
		}

		public bank_C(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "name", "description", "banksNbr", "banks" })
	class peripheral_C extends Structure {
		public String name;
		public String description;
		public int banksNbr;
		// Kept as a plain Pointer, so the banks are read separately.
		public Pointer banks;

		public peripheral_C() {
		}

		public peripheral_C(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "partId", "partitionName", "partSize", "partSizeUnit", "accessRights" })
	class partitionInfo extends Structure {
		public static class ByReference extends partitionInfo implements Structure.ByReference {
		}

		public int partId;
		// A raw address, so the name text is read from it explicitly.
		public Pointer partitionName;
		public int partSize;
		public Pointer partSizeUnit;
		public Pointer accessRights;
	}

	@Structure.FieldOrder({ "partitionsNumber", "partInfo" })
	class altSettingStructure extends Structure {
		public int partitionsNumber;
		public partitionInfo.ByReference partInfo;

		public altSettingStructure() {
		}

		public altSettingStructure(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "sfiType", "sfiAddress", "sfiSize" })
	class sfiSegmentInformation extends Structure {
		// A four-byte char array embedded in the structure.
		public byte[] sfiType = new byte[4];
		public int sfiAddress;
		public int sfiSize;

		public sfiSegmentInformation() {
		}

		public sfiSegmentInformation(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "address", "firstValue", "secondValue" })
	class differentDataValues extends Structure {
		public int address;
		public int firstValue;
		public int secondValue;

		public differentDataValues() {
		}

		public differentDataValues(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "mode", "isIACCVIOL", "isDACCVIOL", "isMUNSTKERR", "isMSTKERR", "isMLSPERR", "vMMARVALID",
			"isIBUSERR", "isPRECISERR", "isIMPRECISERR", "isUNSTKERR", "isSTKERR", "isLSPERR", "vBFARVALID",
			"isUNDEFINSTR", "isINVSTATE", "isINVPC", "isNOCPC", "isUNALIGNED", "isDIVBYZERO", "isSTKOF", "isVECTTBL",
			"isFORCED", "isDEBUGEVT", "isINVEPM33", "isINVISM33", "isINVERM33", "isAUVIOLM33", "isINVTRANM33",
			"isLSPERRM33", "isSFARVALIDM33", "isLSERRM33", "SFARVALIDM33", "setDIV_0_TRP", "setUNALIGN_TRP",
			"vFaultFunctionAddress", "vFaultInstructionAddress", "vInterruptPosition" })
	class faultBits extends Structure {
		public int mode;
		// Several fields share one declaration, but FieldOrder names each of them, and only that
		// order defines the layout.
		public int isIACCVIOL, isDACCVIOL, isMUNSTKERR, isMSTKERR, isMLSPERR, vMMARVALID;
		public int isIBUSERR, isPRECISERR, isIMPRECISERR, isUNSTKERR, isSTKERR, isLSPERR, vBFARVALID;
		public int isUNDEFINSTR, isINVSTATE, isINVPC, isNOCPC, isUNALIGNED, isDIVBYZERO, isSTKOF;
		public int isVECTTBL, isFORCED, isDEBUGEVT;
		public int isINVEPM33, isINVISM33, isINVERM33, isAUVIOLM33, isINVTRANM33, isLSPERRM33, isSFARVALIDM33,
				isLSERRM33, SFARVALIDM33;
		public int setDIV_0_TRP, setUNALIGN_TRP;
		public int vFaultFunctionAddress, vFaultInstructionAddress, vInterruptPosition;
	}

	@Structure.FieldOrder({ "initProgressBar", "logMessage", "loadBar" })
	class displayCallBacks extends Structure {
		// JNA calls invoke on these interfaces when the native library calls back through the
		// matching function pointer.
		public interface InitPB extends Callback {
			void invoke();
		}

		public interface logM extends Callback {
			/**
			 * WString carries text as wide characters.
			 */
			void invoke(int msgType, WString text);
		}

		public interface loadB extends Callback {
			void invoke(int x, int y, int z);
		}

		// A callback object must stay referenced from Java for as long as native code may call it,
		// since JNA does not keep it alive after garbage collection.
		public InitPB initProgressBar;
		public logM logMessage;
		public loadB loadBar;
	}

	// ----------------------------------------------------------------- native functions
	// Interface kinds, queries and operation codes are listed in Programmer.

	void setDisplayCallbacks(displayCallBacks callbacks);

	void logMessage(int msgType, WString text);

	void cancelOperation();

	/** Number of probes/ports found (list points to the first), 0 when none. */
	int getProbeList(int kind, PointerByReference list, int arg1, int arg2);

	/**
	 * A Structure argument is passed as a pointer, and JNA writes the Java fields to native memory
	 * before the call.
	 */
	int connectTarget(int kind, Structure parameters);

	int createInterface(String interfaceName);

	void disconnect();

	void deleteLoaders();

	int targetQuery(int what);

	/**
	 * JNA copies the returned C string into a new Java String.
	 */
	String targetString(int what, String arg);

	/**
	 * The returned address can be wrapped with generalInf(Pointer) to read it.
	 */
	Pointer getDeviceGeneralInf();

	/**
	 * An out parameter: after the call, getValue() gives the address the native side stored.
	 */
	int getStorageStructure(PointerByReference storage);

	void getAltSetting(PointerByReference alt, Pointer usbIndex);

	int readMemory(int address, PointerByReference data, int size);

	int writeMemory(int address, Pointer data, int size);

	/**
	 * Paths are passed as WString, in wide characters.
	 */
	int downloadFile(WString filePath, int address, int skipErase, int verify, WString binPath);

	int massErase(String externalLoader);

	/**
	 * JNA copies the int array to native memory for the call.
	 */
	int sectorErase(int[] sectors, int sectorsNumber, String externalLoader);

	int fillMemory(int address, int size, int pattern, int patternBytes);

	int checkBlank();

	/** Sum of the bytes of data, or of the memory at address when data is null. */
	int checksum(int address, int size, Pointer data);

	int saveMemoryToFile(int address, int size, WString filePath);

	Pointer fileOpen(WString filePath);

	/**
	 * Takes the same kind of pointer that fileOpen returns.
	 */
	void freeFileData(Pointer fileData);

	/**
	 * fileData is the pointer that fileOpen returns.
	 */
	int saveFileToFile(Pointer fileData, WString filePath);

	/** 0 when the memory holds the file's data (at address for a binary file). */
	int verify(Pointer fileData, int address);

	/** Compares a file with a second file, or with the memory when secondFile is null. */
	int compareData(String firstFile, String secondFile, int address, int dataWidth, PointerByReference list);

	int writeOptionBytes(String command);

	/** Option-bytes tree of the connected device (deviceId 0) or of the given device id. */
	Pointer initOptionBytesInterface(int deviceId);

	Pointer initOtpInterface();

	int getExternalLoaders(String path, PointerByReference externalStorage);

	int setExternalLoaderPath(String loaderPath, PointerByReference externalLoader, int mode);

	void removeExternalLoader(String loaderPath, int mode);

	void setLoadersPath(String path);

	/**
	 * Returns nothing, so this call reports no status code to the caller.
	 */
	void automaticMode(WString filePath, int address, int skipErase, int verify, int fullChipErase,
			String obCommand, int run, int serialNumbering, int serialAddress, int serialSize, Pointer serialData);

	int coreControl(int operation, int address);

	int readCoreRegister(int reg, Pointer data);

	int writeCoreRegister(int reg, int value);

	/**
	 * JNA writes the structure before the call and reads it back afterwards, so the Java fields
	 * hold what the native side filled in.
	 */
	void hardFaultAnalyzer(faultBits bits);

	/**
	 * A Java double maps to a C double.
	 */
	int swvConfig(double systemClock, int portNumber, Pointer baudrate);

	int swvGetPrintfData(PointerByReference data, Pointer size);

	void swvControl(int operation, WString filePath);

	int readOtpPartition(PointerByReference otpData);

	int saveOtpPartition(WString filePath);

	int otpCommand(int operation, String command);

	int readPmicPartition(PointerByReference data, int length);

	/**
	 * JNA copies the byte array to native memory for the call and back into the array after it.
	 */
	int writePmicPartition(byte[] data, int offset, int length);

	int wirelessCommand(int operation, WString filePath, int address, int arg1, int arg2, int arg3);

	/**
	 * A Java long maps to a 64-bit C integer.
	 */
	int rdpCommand(int operation, long p1, long p2, long p3, long p4, int accessPort);

	Pointer debugAuthBuffer(int which);

	int securityCommand(int operation, WString s1, WString s2, WString s3, WString s4, int arg1, int arg2);

	/**
	 * An out parameter: the native side stores the list's address, read through getValue().
	 */
	int getSfiSegments(WString sfiFile, PointerByReference list);

	/**
	 * An out parameter for the product id, read through getValue() after the call.
	 */
	int getMpuProductID(PointerByReference productId, WString tfaFile);
}
