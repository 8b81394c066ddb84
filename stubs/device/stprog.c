/*
 * stprog.c - a simulated target standing in for the native device library of the programmer,
 * which can't be had here. It is loaded by JNA (com.st.api.IProgrammer) as libstprog.so
 * and simulates one connected microcontroller: a flash and a RAM image (plus an external flash for
 * each selected external loader), erase / program (binary, Intel HEX, S-record) / read / fill /
 * checksum / blank check, a storage layout of sectors, an option-bytes tree whose written values
 * read back, core registers, OTP and PMIC NVM words, the log / progress callbacks called while it
 * works. It runs no target code: bytes written to ITM stimulus port 0 (0xE0000000) come back as SWV
 * printf data, other addresses outside the memories are 32-bit registers that read back what was
 * written. Nothing leaves the process.
 *
 * The simulated device is chosen with the environment variable STPROG_TARGET:
 *   mcu (default)  device 0x468, 128 KB flash in 2 KB pages
 *   wb             device 0x495, 1 MB flash in 4 KB pages, wireless coprocessor services
 *   mpu            device 0x500, no flash, OTP words, PMIC NVM, USB partitions
 *   flashless      device 0x486, no internal flash, 368 OTP words
 *   tz             device 0x482, Cortex-M33 with TrustZone option bit (factory reset)
 *   bluenrg        device 0x03B, a radio part: flash at 0x10040000, OTP provisioning over UART
 *   h5             device 0x484, Cortex-M33: secure install, debug authentication, OBK provisioning
 *   wl             device 0x497, 256 KB flash, a chip certificate of 136 bytes at 0x1FFF3F04 (IoT credentials),
 *                  unlock chip in the option bytes window
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <pthread.h>
#include <dirent.h>
#include <dlfcn.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>
#include <wchar.h>

/* ------------------------------------------------------------------ shared structures (IProgrammer) */

typedef struct { short deviceId; char revisionId[8]; char name[100]; char type[30]; char cpu[20];
	int flashSize; int bootloaderVersion; char board[100]; char series[32]; } generalInf;
typedef struct { int swdFreq[12]; int swdFreqNumber; int jtagFreq[12]; int jtagFreqNumber; } frequencies;
typedef struct { int dbgPort, index; char serialNumber[33]; char firmwareVersion[20]; char targetVoltage[5];
	int accessPortNumber, accessPort, connectionMode, resetMode, isOldFirmware; frequencies freq;
	int frequency, isBridge, shared; char board[100]; int DBG_Sleep, speed; } debugConnectParameters;
typedef struct { int serialNumberJlk, accessPortNumberJlk, accessPortJlk, connectionModeJlk, resetModeJlk, speed; }
	jlinkConnectParameters;
typedef struct { char portName[100]; int baudrate, parity; char dataBits; float stopBits;
	int flowControl, statusRTS, statusDTR, noinitBits, rdu, tzenreg; } usartConnectParameters;
typedef struct { void *usb_index; int rdu, tzenreg; } dfuConnectParameters;
typedef struct { char usbIndex[10]; char serialNumber[100]; char dfuInterfaceName[100]; } dfuDeviceInfo;
typedef struct { int sectorNum, sectorSize; } deviceSector;
typedef struct { char filePath[200]; char deviceName[100]; int deviceType, deviceStartAddress, deviceSize, pageSize,
	sectorsTypeNbr; deviceSector *sectors; } externalLoader;
typedef struct { int externalLoaderNbr; externalLoader *externalLoader; } externalStorageInfo;
typedef struct { int index, size, address; } bankSector;
typedef struct { int sectorsNumber; bankSector *sectors; } deviceBank;
typedef struct { int banksNumber; deviceBank *banks; } storageStructure;
typedef struct { int address, size; unsigned char *data; } segmentData_C;
typedef struct { int fileType, segmentsNbr; segmentData_C *segments; } fileData_C;
typedef struct { int value; const char *description; } bitValue_C;
typedef struct { int multiplier, offset; } bitCoefficient_C;
typedef struct { const char *name, *description; int wordOffset, bitOffset, bitWidth, access, valuesNbr;
	bitValue_C **values; bitCoefficient_C *equation; void *reference; int bitValue, valLine; } bit_C;
typedef struct { const char *name; int bitsNbr; bit_C **bits; } category_C;
typedef struct { int size, address, access, categoriesNbr; category_C **categories; } bank_C;
typedef struct { const char *name, *description; int banksNbr; bank_C **banks; } peripheral_C;
typedef struct { int partId; const char *partitionName; int partSize; const char *partSizeUnit;
	const char *accessRights; } partitionInfo;
typedef struct { int partitionsNumber; partitionInfo *partInfo; } altSettingStructure;
typedef struct { char sfiType[4]; int sfiAddress, sfiSize; } sfiSegmentInformation;
typedef struct { int address, firstValue, secondValue; } differentDataValues;
typedef struct { void (*initProgressBar)(void); void (*logMessage)(int, const wchar_t *);
	void (*loadBar)(int, int, int); } displayCallBacks;

/* Codes shared with com.st.api.Programmer */
enum { IF_STLINK, IF_JLINK, IF_USART, IF_DFU, IF_SPI, IF_I2C, IF_CAN };
enum { Q_CONNECTED, Q_TRANSPARENT, Q_DFU_IAP, Q_DEFAULT_FLASH_SIZE, Q_SWV, Q_PROD_STATE, Q_OEM_LOCK, Q_AUTH_ID,
	Q_SSP_PHASE, Q_DIFF_STATUS, Q_PRODUCT_ID, Q_FREQUENCY, Q_ACCESS_PORT, Q_CANCELED };
enum { CORE_RUN, CORE_HALT, CORE_STEP, CORE_SYSTEM_RESET, CORE_HW_RESET, CORE_CORE_RESET, CORE_EXECUTE };
enum { RDP_LOCK1, RDP_LOCK2, RDP_UNLOCK1, RDP_UNLOCK2, RDP_DISABLE1, RDP_DISABLE2, RDP_UNLOCK_CHIP,
	RDP_READ_UNPROTECT, RDP_TZEN_REGRESSION };
enum { WB_UPGRADE, WB_DELETE, WB_ANTI_ROLLBACK, WB_START_FUS, WB_START_STACK, WB_UPDATE_AUTH_KEY,
	WB_LOCK_AUTH_KEY, WB_WRITE_USER_KEY };
enum { SWV_CLOSE, SWV_CLOSE_LOG, SWV_OPEN_LOG, SWV_RESET_INFO, SWV_RESTART };
enum { OTP_WRITE, OTP_LOCK, OTP_FILE_DOWNLOAD, OTP_PRINT_HASH };
enum { SEC_SFI_PARSE, SEC_SFI_PROGRAM, SEC_SSP_PROGRAM, SEC_CHIP_CERTIFICATE, SEC_MPU_CHIP_CERTIFICATE,
	SEC_HSM_LICENSE, SEC_HSM_MPU_LICENSE, SEC_HSM_COUNTER, SEC_OBK_PROVISION, SEC_OTP_PROVISION_LOCK,
	SEC_OTP_PROVISION, SEC_KMS_CREDENTIAL, SEC_DEBUG_AUTH, SEC_SET_PERMISSION };
enum { S_PROBE_VERSION, S_DEVICE_NAME, S_SERIES, S_EXTERNAL_FLASH_TYPE, S_OTP_FIELD_NAME, S_HSM_FIRMWARE_ID,
	S_HSM_STATE, S_HSM_VERSION, S_HSM_TYPE, S_RSS_STATE, S_RSS_STATUS };
/* Log message kinds (IProgrammer.MSGTYPE) */
enum { M_NORMAL, M_INFO, M_GREEN_POPUP, M_TITLE, M_WARNING_POPUP, M_ERROR, M_VERB1, M_VERB2, M_VERB3, M_GREEN, M_WARNING };
enum { FT_BIN, FT_HEX, FT_SREC, FT_ELF };

/* ------------------------------------------------------------------ the simulated device */

typedef struct { const char *key; short id; const char *name, *type, *cpu, *series; int flashKB, page, ramKB,
	otpWords; } target_t;
static const target_t targets[] = {
	{ "mcu", 0x468, "STM32G43x/G44x", "MCU", "Cortex-M4", "STM32G4", 128, 2048, 32, 0 },
	{ "wb", 0x495, "STM32WBxx", "MCU", "Cortex-M4", "STM32WB", 1024, 4096, 256, 0 },
	{ "mpu", 0x500, "STM32MP15xx", "MPU", "Cortex-A7", "STM32MP1", 0, 0, 256, 96 },
	{ "flashless", 0x486, "Flashless MCU", "MCU", "Cortex-M7", "STM32H7", 0, 0, 256, 368 },
	{ "tz", 0x482, "STM32U575/585", "MCU", "Cortex-M33", "STM32U5", 128, 2048, 32, 0 },
	{ "wl", 0x497, "STM32WLxx", "MCU", "Cortex-M4", "STM32WL", 256, 2048, 64, 0 },
	{ "bluenrg", 0x03B, "BlueNRG-LPx", "MCU", "Cortex-M0+", "BlueNRG", 256, 2048, 64, 0 },
	{ "h5", 0x484, "STM32H56x/H57x", "MCU", "Cortex-M33", "STM32H5", 128, 8192, 64, 0 },
};
static const target_t *tg;

#define FLASH_BASE (tg->id < 0x400 ? 0x10040000u : 0x08000000u)   /* radio parts: 0x10040000 */
#define RAM_BASE 0x20000000u
#define EXT_SIZE (1u << 20)
#define MAX_SELECTED 10                /* external loaders selected at a time (the External loaders window's limit) */
#define ITM_PORT0 0xE0000000u
#define OPTR_ADDR 0x40022020u
#define WRP_ADDR 0x4002202Cu

typedef struct { uint32_t base, size; uint8_t *mem; int erasable; uint32_t sector; } region_t;
static region_t flash, ram, ext[MAX_SELECTED];   /* ext: the external flash of each selected loader's slot */
static int extSelected[MAX_SELECTED], lastLoader = -1;
static externalLoader extLoader[MAX_SELECTED];
static struct { uint32_t addr, val; } regs[256];
static int nregs;

static displayCallBacks cb;
static volatile int canceled;
static int connected, iface, frequency, accessPort;
static uint32_t ob[4];                 /* option-byte words: OPTR, WRP, boot addresses 0 and 1 */
static uint32_t rdpKey[2][4];          /* RDP1 / RDP2 password parts */
static int rdpKeySet[2];
static uint32_t core[19];              /* R0-R15, xPSR, MSP, PSP */
static int running;
static uint32_t otp[2 + 2 * 511];      /* version, state, (value, status) pairs */
static uint8_t pmic[48];
static int diffStatus, stackInstalled;
static char loadersPath[512] = ".";

static void logm(int type, const char *fmt, ...)
{
	char buf[1024];
	wchar_t wbuf[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	size_t n = mbstowcs(wbuf, buf, 1023);
	wbuf[n == (size_t)-1 ? 0 : n] = 0;
	if (cb.logMessage)
		cb.logMessage(type, wbuf);
}

static void progress(int x, int y)
{
	if (cb.loadBar)
		cb.loadBar(x, y, 0);
}

static void startProgress(void)
{
	canceled = 0;
	if (cb.initProgressBar)
		cb.initProgressBar();
}

static uint32_t *regAt(uint32_t addr, int create);

static void init(void)
{
	if (tg)
		return;
	const char *k = getenv("STPROG_TARGET");
	tg = &targets[0];
	for (size_t i = 0; k && i < sizeof targets / sizeof *targets; i++)
		if (!strcasecmp(k, targets[i].key))
			tg = &targets[i];
	flash = (region_t){ FLASH_BASE, tg->flashKB * 1024u, NULL, 1, (uint32_t)tg->page };
	ram = (region_t){ RAM_BASE, tg->ramKB * 1024u, NULL, 0 };
	flash.mem = malloc(flash.size + 1);
	memset(flash.mem, 0xFF, flash.size);
	ram.mem = calloc(ram.size, 1);
	ob[0] = 0xFFEFF8AA;                  /* RDP level 0 (0xAA) and user options */
	ob[1] = 0x0000007F;                  /* write protection area: start 0x7F, end 0 = none */
	ob[2] = 0x08000000;                  /* non-secure boot addresses: flash, system memory */
	ob[3] = 0x0BF90000;
	otp[0] = tg->id == 0x486 ? 3 : 2;      /* OTP structure version: 3 also has a hash */
	pmic[0] = 1;
	for (int i = 8; i < 48; i++)
		pmic[i] = (uint8_t)(i * 7);
	for (uint32_t a = 0; tg->id == 0x497 && a < 136; a += 4)   /* chip certificate words */
		*regAt(0x1FFF3F04u + a, 1) = 0x497C0000u + a;
	if (tg->id == 0x495) {               /* wireless services version words */
		ram.mem[0x30030] = 0x00; ram.mem[0x30031] = 0x02; ram.mem[0x30032] = 0x01; ram.mem[0x30033] = 0x01;
		ram.mem[0x10012] = 0x02; ram.mem[0x10013] = 0x01;   /* FUS v1.2.0.0 as seen through the debug probe */
	}
}

static int rdpLevel(void)
{
	int v = ob[0] & 0xFF;
	return v == 0xAA ? 0 : v == 0xCC ? 2 : 1;
}

static region_t *regionOf(uint32_t addr, uint32_t size)
{
	region_t *r[2 + MAX_SELECTED] = { &flash, &ram };
	for (int i = 0; i < MAX_SELECTED; i++)
		r[2 + i] = extSelected[i] ? &ext[i] : NULL;
	for (int i = 0; i < 2 + MAX_SELECTED; i++)
		if (r[i] && r[i]->size && addr >= r[i]->base && (uint64_t)addr + size <= (uint64_t)r[i]->base + r[i]->size)
			return r[i];
	return NULL;
}

static uint32_t *regAt(uint32_t addr, int create)
{
	if (addr == OPTR_ADDR)
		return &ob[0];
	if (addr == WRP_ADDR)
		return &ob[1];
	for (int i = 0; i < nregs; i++)
		if (regs[i].addr == addr)
			return &regs[i].val;
	if (!create || nregs == 256)
		return NULL;
	regs[nregs].addr = addr;
	return &regs[nregs++].val;
}

/* Reads size bytes; addresses outside flash, RAM and external flash are 32-bit registers. */
static void memRead(uint32_t addr, uint8_t *out, uint32_t size)
{
	region_t *r = regionOf(addr, size);
	if (r) {
		memcpy(out, r->mem + (addr - r->base), size);
		return;
	}
	for (uint32_t i = 0; i < size; i++) {
		uint32_t a = addr + i, *v = regAt(a & ~3u, 0);
		out[i] = v ? (uint8_t)(*v >> (8 * (a & 3))) : 0;
	}
}

static uint32_t read32(uint32_t addr)
{
	uint8_t b[4];
	memRead(addr, b, 4);
	return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24;
}

static uint8_t swvBuf[4096];
static int swvLen;
static FILE *swvLog;
static pthread_mutex_t swvLock = PTHREAD_MUTEX_INITIALIZER;  /* the GUI polls the trace from another thread */

static int memWrite(uint32_t addr, const uint8_t *data, uint32_t size)
{
	region_t *r = regionOf(addr, size);
	if (r) {
		memcpy(r->mem + (addr - r->base), data, size);
		return 0;
	}
	for (uint32_t i = 0; i < size; i++) {
		uint32_t a = addr + i;
		if ((a & ~3u) == ITM_PORT0) {
			pthread_mutex_lock(&swvLock);
			if (swvLen < (int)sizeof swvBuf)   /* each byte written to ITM stimulus port 0 is traced */
				swvBuf[swvLen++] = data[i];
			pthread_mutex_unlock(&swvLock);
			continue;
		}
		uint32_t *v = regAt(a & ~3u, 1);
		if (!v)
			return -1;
		*v = (*v & ~(0xFFu << (8 * (a & 3)))) | (uint32_t)data[i] << (8 * (a & 3));
	}
	return 0;
}

static int needConnection(void)
{
	init();
	if (!connected)
		logm(M_ERROR, "Error: no device connected");
	return connected;
}

/* ------------------------------------------------------------------ display, connection */

void setDisplayCallbacks(displayCallBacks *c) { init(); cb = *c; }
void logMessage(int type, const wchar_t *text) { if (cb.logMessage) cb.logMessage(type, text); }
void cancelOperation(void) { canceled = 1; }

static debugConnectParameters stlinks[1];
static jlinkConnectParameters jlinks[1];
static usartConnectParameters usarts[1];
static dfuDeviceInfo dfus[1];

int getProbeList(int kind, void **list, int a, int b)
{
	init();
	(void)a; (void)b;
	if (kind == IF_STLINK) {
		static const int swd[] = { 24000, 8000, 3300, 1000, 200, 50, 5 }, jtag[] = { 21333, 16000, 12000, 8000, 1777, 750 };
		debugConnectParameters *p = &stlinks[0];
		memset(p, 0, sizeof *p);
		strcpy(p->serialNumber, "0034003B3039511736343538");
		strcpy(p->firmwareVersion, "V3J15M7");
		strcpy(p->targetVoltage, "3.29");
		strcpy(p->board, "SIM-BOARD");
		p->accessPortNumber = 1;
		p->isBridge = 1;                 /* also reaches the bootloader over SPI, I2C and CAN */
		memcpy(p->freq.swdFreq, swd, sizeof swd);
		p->freq.swdFreqNumber = 7;
		memcpy(p->freq.jtagFreq, jtag, sizeof jtag);
		p->freq.jtagFreqNumber = 6;
		*list = p;
	} else if (kind == IF_JLINK) {
		jlinks[0] = (jlinkConnectParameters){ 50100001, 1, 0, 0, 0, 0 };
		*list = jlinks;
	} else if (kind == IF_USART) {
		memset(usarts, 0, sizeof usarts);
		strcpy(usarts[0].portName, "ttySIM0");
		*list = usarts;
	} else if (kind == IF_DFU && (a != 0xDF11 || b != 0x0483)) { /* its DFU device has these USB ids only */
		logm(M_ERROR, "Error: no DFU device with PID 0x%04X, VID 0x%04X", a, b);
		return 0;
	} else if (kind == IF_DFU) {
		memset(dfus, 0, sizeof dfus);
		strcpy(dfus[0].usbIndex, "USB1");
		strcpy(dfus[0].serialNumber, "2065386C4E30");
		strcpy(dfus[0].dfuInterfaceName, "DFU in FS Mode");
		*list = dfus;
	} else
		return 0;
	return 1;
}

int connectTarget(int kind, void *params)
{
	init();
	iface = kind;
	frequency = 0;
	accessPort = 0;
	int rdu = 0;
	if (kind == IF_STLINK && params) {
		debugConnectParameters *p = params;
		frequency = p->frequency;
		accessPort = p->accessPort;
		if (frequency > 24000) {
			logm(M_ERROR, "Error: frequency %d kHz not supported by the probe", frequency);
			frequency = 8000;
			return -15;
		}
		if (frequency == 0)
			frequency = 8000;
	} else if (kind == IF_USART && params)
		rdu = ((usartConnectParameters *)params)->rdu;
	else if (kind == IF_DFU && params)
		rdu = ((dfuConnectParameters *)params)->rdu;
	int tzenreg = !params ? 0 : kind == IF_USART ? ((usartConnectParameters *)params)->tzenreg
		: kind == IF_DFU ? ((dfuConnectParameters *)params)->tzenreg : 0;
	logm(M_VERB1, "Simulated target: %s, device id 0x%03X", tg->name, tg->id);
	if (tzenreg && (ob[0] >> 20 & 1)) {   /* TZEN regression: TrustZone off, RDP level 0, flash erased */
		ob[0] = (ob[0] & ~0x1000FFu) | 0xAA;
		memset(flash.mem, 0xFF, flash.size);
		logm(M_INFO, "TrustZone regression done: TZEN = 0, RDP level 0, the flash is erased");
	}
	if (rdpLevel() == 2 && (kind == IF_STLINK || kind == IF_JLINK)) {
		logm(M_ERROR, "Error: the device is protected at level 2, debug is disabled");
		return -2;
	}
	if (rdpLevel() == 1 && kind != IF_STLINK && kind != IF_JLINK) {
		if (!rdu) {
			logm(M_WARNING, "The device is read-protected");
			return -16;
		}
		ob[0] = (ob[0] & ~0xFFu) | 0xAA;
		memset(flash.mem, 0xFF, flash.size);
		logm(M_INFO, "Read protection removed, the flash is erased: connect again");
		return -16;
	}
	connected = 1;
	running = 1;
	logm(M_GREEN, "Connected to the simulated target");
	if (rdpLevel() == 1) {
		logm(M_WARNING, "The device is read-protected (level 1)");
		return 1;
	}
	return 0;
}

int createInterface(const char *name)
{
	init();
	logm(M_VERB1, "Interface %s opened", name ? name : "");
	iface = IF_STLINK;
	return 0;
}

void disconnect(void)
{
	init();
	if (connected)
		logm(M_INFO, "Disconnected from the simulated target");
	connected = 0;
}

void deleteLoaders(void) { memset(extSelected, 0, sizeof extSelected); }

static generalInf gi;

void *getDeviceGeneralInf(void)
{
	init();
	if (!connected)
		return NULL;
	memset(&gi, 0, sizeof gi);
	gi.deviceId = tg->id;
	strcpy(gi.revisionId, "Z");
	strcpy(gi.name, tg->name);
	strcpy(gi.type, tg->type);
	strcpy(gi.cpu, tg->cpu);
	strcpy(gi.series, tg->series);
	strcpy(gi.board, "SIM-BOARD");
	gi.flashSize = tg->flashKB;
	gi.bootloaderVersion = 0x31;
	return &gi;
}

int targetQuery(int what)
{
	init();
	switch (what) {
	case Q_CONNECTED: return connected;
	case Q_TRANSPARENT: return tg->id == 0x495;   /* the wireless board answers on its COM port */
	case Q_SWV: return connected && iface == IF_STLINK && tg->flashKB > 0;
	case Q_OEM_LOCK: return rdpKeySet[0] | rdpKeySet[1] << 1;
	case Q_AUTH_ID: return 255;
	case Q_SSP_PHASE: return tg->otpWords ? (otp[1] ? 0xA : 0x1) : -1;
	case Q_DIFF_STATUS: return diffStatus;
	case Q_PRODUCT_ID: return connected ? 0x314D4953 : -1;   /* four characters, first in the low byte: "SIM1" */
	case Q_FREQUENCY: return frequency;
	case Q_ACCESS_PORT: return accessPort;
	case Q_CANCELED: return canceled;
	default: return 0;
	}
}

static char sbuf[256];

/* Names of the simulated targets and of the other devices whose option bytes are known (factory values). */
static const char *deviceName(int id)
{
	static const struct { int id; const char *name; } others[] = {
		{ 0x460, "STM32G07x/G08x" }, { 0x472, "STM32L55x/L56x" }, { 0x482, "STM32U575/585" },
	};
	for (size_t i = 0; i < sizeof targets / sizeof *targets; i++)
		if (targets[i].id == id)
			return targets[i].name;
	for (size_t i = 0; i < sizeof others / sizeof *others; i++)
		if (others[i].id == id)
			return others[i].name;
	return "";
}

const char *targetString(int what, const char *arg)
{
	init();
	sbuf[0] = 0;
	switch (what) {
	case S_PROBE_VERSION: return "V3J15M7";
	case S_DEVICE_NAME:
		return arg ? deviceName((int)strtol(arg, NULL, 0)) : "";
	case S_SERIES: return connected ? tg->series : "";
	case S_EXTERNAL_FLASH_TYPE: {   /* memory type of the last selected loader (type line: the GUI's numbers) */
		static const char *types[] = { "UNKNOWN", "MCU", "NAND", "NOR", "SRAM", "PSRAM", "PC_CARD", "SPI", "I2C",
			"SDRAM", "I2C_EEPROM" };
		int t = lastLoader >= 0 && extSelected[lastLoader] ? extLoader[lastLoader].deviceType : -1;
		return t >= 0 && t < 11 ? types[t] : "";
	}
	case S_OTP_FIELD_NAME: {
		int w = arg ? atoi(arg) - 2 : 0;
		snprintf(sbuf, sizeof sbuf, w < 8 ? "CFG%d" : "USER_OTP%d", w);
		return sbuf;
	}
	case S_RSS_STATE: return connected && tg->id == 0x495 ? "FUS_IDLE" : "";
	case S_RSS_STATUS: return connected && tg->id == 0x495 ? "FUS_STATE_NO_ERROR" : "";
	/* one plain HSM card in slot 1 */
	case S_HSM_FIRMWARE_ID: return arg && atoi(arg) == 1 ? "SIM-HSM-FW1" : "";
	case S_HSM_STATE: return arg && atoi(arg) == 1 ? "OPERATIONAL" : "";
	case S_HSM_VERSION: return arg && atoi(arg) == 1 ? "2" : "";
	case S_HSM_TYPE: return arg && atoi(arg) == 1 ? "SFI" : "";
	default: return "";
	}
}

/* ------------------------------------------------------------------ storage layout */

static bankSector flashSectors[512];
static deviceBank bank0;
static storageStructure storage;

int getStorageStructure(void **out)
{
	if (!needConnection())
		return -1;
	int n = tg->flashKB ? (int)(flash.size / tg->page) : 0;
	if (n == 0) {
		*out = NULL;
		logm(M_WARNING, "The device has no internal flash");
		return -1;
	}
	for (int i = 0; i < n; i++)
		flashSectors[i] = (bankSector){ i, tg->page, (int)(FLASH_BASE + i * tg->page) };
	bank0 = (deviceBank){ n, flashSectors };
	storage = (storageStructure){ 1, &bank0 };
	*out = &storage;
	return 0;
}

static partitionInfo parts[] = {
	{ 0x01, "fsbl1", 256, "KB", "rw" }, { 0x02, "fsbl2", 256, "KB", "rw" }, { 0x03, "ssbl", 2, "MB", "rw" },
	{ 0x21, "boot", 64, "MB", "rw" }, { 0x22, "rootfs", 512, "MB", "rw" }, { 0xF2, "OTP", 384, "B", "rw" },
	{ 0xF4, "PMIC", 48, "B", "rw" },
};
static altSettingStructure altSetting;

void getAltSetting(void **out, void *usbIndex)
{
	(void)usbIndex;
	init();
	altSetting = (altSettingStructure){ sizeof parts / sizeof *parts, parts };
	*out = &altSetting;
}

/* ------------------------------------------------------------------ memory access */

/* Read data stays valid for the next 15 reads (callers keep the pointer while others read). */
static uint8_t *readBufs[16];
static unsigned readNext;

int readMemory(int address, void **out, int size)
{
	init();
	uint8_t **rb = &readBufs[readNext++ % 16], *readBuf;
	readBuf = *rb = realloc(*rb, size > 0 ? size : 1);
	memset(readBuf, 0, size > 0 ? size : 1);
	*out = readBuf;
	if (!needConnection())
		return -1;
	if (size <= 0)
		return -1;
	if (rdpLevel() && regionOf(address, size) == &flash) {
		logm(M_ERROR, "Error: read failed, the flash is read-protected");
		return -3;
	}
	startProgress();
	memRead(address, readBuf, size);
	progress(size, size);
	logm(M_VERB2, "Read %d bytes at 0x%08X", size, address);
	return 0;
}

int writeMemory(int address, const uint8_t *data, int size)
{
	if (!needConnection())
		return -1;
	if (memWrite(address, data, size)) {
		logm(M_ERROR, "Error: write failed at 0x%08X", address);
		return -2;
	}
	logm(M_VERB2, "Wrote %d bytes at 0x%08X", size, address);
	return 0;
}

/* The slot of a selected loader named by its file name or path; -1 when it is not selected. */
static int selectedLoader(const char *loader)
{
	const char *name = strrchr(loader, '/') ? strrchr(loader, '/') + 1 : loader;
	for (int k = 0; k < MAX_SELECTED; k++)
		if (extSelected[k] && !strcmp(extLoader[k].filePath, name))
			return k;
	return -1;
}

/* A selected loader's external flash; no loader or one that is not selected: the internal flash. */
static region_t *flashOf(const char *loader)
{
	int k = loader && *loader ? selectedLoader(loader) : -1;
	if (k >= 0)
		return &ext[k];
	if (!flash.size) {
		logm(M_ERROR, "Error: the device has no internal flash");
		return NULL;
	}
	return &flash;
}

int massErase(const char *loader)
{
	if (!needConnection())
		return -1;
	region_t *r = flashOf(loader);
	if (!r)
		return -1;
	startProgress();
	memset(r->mem, 0xFF, r->size);
	progress(1, 1);
	logm(M_GREEN, "Mass erase successfully achieved");
	return 0;
}

int sectorErase(const int *sectors, int n, const char *loader)
{
	if (!needConnection())
		return -1;
	region_t *r = flashOf(loader);
	if (!r)
		return -1;
	uint32_t sz = r->sector;
	startProgress();
	for (int i = 0; i < n && !canceled; i++) {
		uint32_t idx = (uint32_t)(sectors[i] >= 0xff00 ? sectors[i] - 0xff00 : sectors[i]);
		if ((uint64_t)(idx + 1) * sz > r->size) {
			logm(M_ERROR, "Error: sector %d does not exist", sectors[i]);
			return -2;
		}
		memset(r->mem + idx * sz, 0xFF, sz);
		logm(M_VERB1, "Sector %u erased", idx);
		progress(i + 1, n);
	}
	logm(M_GREEN, "Sector erase successfully achieved");
	return 0;
}

/* Erases the sectors a block touches. */
static void eraseFor(uint32_t addr, uint32_t size)
{
	region_t *r = regionOf(addr, size);
	if (!r || !r->erasable || !size)
		return;
	uint32_t sz = r->sector;
	uint32_t first = (addr - r->base) / sz, last = (addr + size - 1 - r->base) / sz;
	memset(r->mem + first * sz, 0xFF, (last - first + 1) * sz);
}

int fillMemory(int address, int size, int pattern, int bytes)
{
	if (!needConnection())
		return 0;
	if (bytes != 1 && bytes != 2 && bytes != 4)
		bytes = 1;
	uint8_t *buf = malloc(size > 0 ? size : 1);
	for (int i = 0; i < size; i++)
		buf[i] = (uint8_t)(pattern >> (8 * (i % bytes)));
	int r = size > 0 && regionOf(address, size) ? memWrite(address, buf, size) : -1;
	free(buf);
	if (r) {
		logm(M_ERROR, "Error: can't fill %d bytes at 0x%08X", size, address);
		return 0;
	}
	logm(M_GREEN, "Memory filled: %d bytes at 0x%08X", size, address);
	return 1;
}

int checkBlank(void)
{
	if (!needConnection() || !flash.size)
		return 0;
	startProgress();
	for (uint32_t i = 0; i < flash.size; i++)
		if (flash.mem[i] != 0xFF) {
			progress(1, 1);
			logm(M_WARNING, "Flash memory is not blank: data at 0x%08X", FLASH_BASE + i);
			return 0;
		}
	progress(1, 1);
	logm(M_GREEN, "Flash memory is blank");
	return 1;
}

int checksum(int address, int size, const uint8_t *data)
{
	uint32_t sum = 0;
	if (data) {
		for (int i = 0; i < size; i++)
			sum += data[i];
		return (int)sum;
	}
	if (!needConnection())
		return 0;
	uint8_t *buf = malloc(size > 0 ? size : 1);
	memRead(address, buf, size > 0 ? size : 0);
	for (int i = 0; i < size; i++)
		sum += buf[i];
	free(buf);
	logm(M_INFO, "Checksum of 0x%08X..0x%08X: 0x%08X", address, address + size - 1, sum);
	return (int)sum;
}

/* ------------------------------------------------------------------ files */

static char *narrow(const wchar_t *w)
{
	static char buf[4][1024];
	static int k;
	char *b = buf[k++ & 3];
	b[0] = 0;
	if (w) {
		size_t n = wcstombs(b, w, 1023);
		b[n == (size_t)-1 ? 0 : n] = 0;
	}
	return b;
}

static const char *ext_of(const char *path)
{
	const char *d = strrchr(path, '.');
	return d ? d + 1 : "";
}

static void addBytes(fileData_C *f, uint32_t addr, const uint8_t *d, int n)
{
	segmentData_C *s = f->segmentsNbr ? &f->segments[f->segmentsNbr - 1] : NULL;
	if (!s || (uint32_t)s->address + s->size != addr) {
		f->segments = realloc(f->segments, (f->segmentsNbr + 1) * sizeof *s);
		s = &f->segments[f->segmentsNbr++];
		*s = (segmentData_C){ (int)addr, 0, NULL };
	}
	s->data = realloc(s->data, s->size + n);
	memcpy(s->data + s->size, d, n);
	s->size += n;
}

static int hexByte(const char *p)
{
	char t[3] = { p[0], p[1], 0 };
	return isxdigit((unsigned char)p[0]) && isxdigit((unsigned char)p[1]) ? (int)strtol(t, NULL, 16) : -1;
}

void freeFileData(fileData_C *f)
{
	if (!f)
		return;
	for (int i = 0; i < f->segmentsNbr; i++)
		free(f->segments[i].data);
	free(f->segments);
	free(f);
}

static fileData_C *parseFile(const char *path)
{
	FILE *fp = fopen(path, "rb");
	if (!fp) {
		logm(M_ERROR, "Error: can't open file %s", path);
		return NULL;
	}
	fileData_C *f = calloc(1, sizeof *f);
	const char *e = ext_of(path);
	char line[1024];
	uint8_t d[256];
	int ok = 1;
	if (!strcasecmp(e, "hex") || !strcasecmp(e, "ihex")) {
		f->fileType = FT_HEX;
		uint32_t base = 0;
		while (ok && fgets(line, sizeof line, fp)) {
			if (line[0] != ':')
				continue;
			int n = hexByte(line + 1), a = (hexByte(line + 3) << 8) | hexByte(line + 5), t = hexByte(line + 7);
			uint8_t sum = (uint8_t)(n + (a >> 8) + a + t);
			for (int i = 0; n >= 0 && i <= n; i++) {
				int b = hexByte(line + 9 + 2 * i);
				if (b < 0) { ok = 0; break; }
				if (i < n) d[i] = (uint8_t)b;
				sum += (uint8_t)b;
			}
			if (n < 0 || t < 0 || sum != 0)
				ok = 0;
			else if (t == 0)
				addBytes(f, base + a, d, n);
			else if (t == 2)
				base = (uint32_t)(d[0] << 8 | d[1]) << 4;
			else if (t == 4)
				base = (uint32_t)(d[0] << 8 | d[1]) << 16;
			else if (t == 1)
				break;
		}
	} else if (!strcasecmp(e, "srec") || !strcasecmp(e, "s19") || !strcasecmp(e, "s28") || !strcasecmp(e, "s37") || !strcasecmp(e, "mot")) {
		f->fileType = FT_SREC;
		while (ok && fgets(line, sizeof line, fp)) {
			if (line[0] != 'S' || line[1] < '1' || line[1] > '3')
				continue;
			int al = line[1] - '0' + 1, n = hexByte(line + 2);
			uint32_t a = 0;
			for (int i = 0; i < al; i++)
				a = a << 8 | (uint32_t)hexByte(line + 4 + 2 * i);
			int cnt = n - al - 1;
			for (int i = 0; i < cnt; i++) {
				int b = hexByte(line + 4 + 2 * al + 2 * i);
				if (b < 0) { ok = 0; break; }
				d[i] = (uint8_t)b;
			}
			if (n < 0 || cnt < 0)
				ok = 0;
			else
				addBytes(f, a, d, cnt);
		}
	} else if (!strcasecmp(e, "elf") || !strcasecmp(e, "axf") || !strcasecmp(e, "out")) {
		logm(M_ERROR, "Error: ELF files are not supported by the simulated target");
		ok = 0;
	} else {
		f->fileType = FT_BIN;
		size_t n;
		uint8_t buf[4096];
		addBytes(f, 0, buf, 0);
		while ((n = fread(buf, 1, sizeof buf, fp)) > 0)
			addBytes(f, f->segments[0].size, buf, (int)n);
	}
	fclose(fp);
	if (!ok) {
		logm(M_ERROR, "Error: wrong data in file %s", path);
		freeFileData(f);
		return NULL;
	}
	return f;
}

void *fileOpen(const wchar_t *path)
{
	init();
	return parseFile(narrow(path));
}

/* Writes segments as binary, Intel HEX or S-record by the file's extension. */
static int writeFile(const char *path, const fileData_C *f)
{
	FILE *fp = fopen(path, "wb");
	if (!fp) {
		logm(M_ERROR, "Error: can't create file %s", path);
		return -1;
	}
	const char *e = ext_of(path);
	int hex = !strcasecmp(e, "hex"), srec = !strcasecmp(e, "srec") || !strcasecmp(e, "s19");
	uint32_t hi = 0xFFFFFFFF;
	for (int s = 0; s < f->segmentsNbr; s++) {
		const segmentData_C *g = &f->segments[s];
		if (!hex && !srec) {
			fwrite(g->data, 1, g->size, fp);
			continue;
		}
		for (int o = 0; o < g->size; o += 16) {
			uint32_t a = g->address + o;
			int n = g->size - o < 16 ? g->size - o : 16;
			if (hex && a >> 16 != hi) {
				hi = a >> 16;
				fprintf(fp, ":02000004%04X%02X\n", hi, (uint8_t)(-(6 + (hi >> 8) + hi)));
			}
			uint8_t sum = hex ? (uint8_t)(n + (a >> 8) + a) : (uint8_t)(n + 5 + (a >> 24) + (a >> 16) + (a >> 8) + a);
			fprintf(fp, hex ? ":%02X%04X00" : "S3%02X%08X", hex ? n : n + 5, hex ? a & 0xFFFF : a);
			for (int i = 0; i < n; i++) {
				fprintf(fp, "%02X", g->data[o + i]);
				sum += g->data[o + i];
			}
			fprintf(fp, "%02X\n", hex ? (uint8_t)-sum : (uint8_t)~sum);
		}
	}
	if (hex)
		fprintf(fp, ":00000001FF\n");
	if (srec)
		fprintf(fp, "S70500000000FA\n");
	fclose(fp);
	return 0;
}

int saveFileToFile(const fileData_C *f, const wchar_t *path)
{
	init();
	int r = writeFile(narrow(path), f);
	if (!r)
		logm(M_GREEN, "File saved: %s", narrow(path));
	return r;
}

int saveMemoryToFile(int address, int size, const wchar_t *path)
{
	if (!needConnection())
		return -1;
	segmentData_C s = { address, size, malloc(size > 0 ? size : 1) };
	memRead(address, s.data, size > 0 ? size : 0);
	fileData_C f = { FT_BIN, 1, &s };
	int r = writeFile(narrow(path), &f);
	free(s.data);
	if (!r)
		logm(M_GREEN, "Memory saved to %s", narrow(path));
	return r;
}

/* Start of the file's data: a binary file goes at address. */
static uint32_t segAddr(const fileData_C *f, int i, uint32_t address)
{
	return f->fileType == FT_BIN ? address + f->segments[i].address : (uint32_t)f->segments[i].address;
}

int verify(const fileData_C *f, int address)
{
	if (!needConnection() || !f)
		return -1;
	for (int i = 0; i < f->segmentsNbr; i++) {
		const segmentData_C *s = &f->segments[i];
		uint8_t *buf = malloc(s->size + 1);
		memRead(segAddr(f, i, address), buf, s->size);
		for (int k = 0; k < s->size; k++)
			if (buf[k] != s->data[k]) {
				logm(M_ERROR, "Error: verification failed at 0x%08X", segAddr(f, i, address) + k);
				free(buf);
				return -1;
			}
		free(buf);
	}
	logm(M_GREEN, "Download verified successfully");
	return 0;
}

/* A flash layout (TSV: opt, id, name, type, ip, offset, binary) programs the partitions from their binaries,
 * found in binDir or beside the layout; the simulated device keeps no partition contents. */
static int downloadLayout(const char *tsv, const char *binDir)
{
	FILE *fp = fopen(tsv, "r");
	char line[1024], dir[600], file[1400], *col[7], *save;
	int n = 0, total = 0, r = 0;
	if (!fp) {
		logm(M_ERROR, "Error: can't open file %s", tsv);
		return -2;
	}
	snprintf(dir, sizeof dir, "%s", binDir && *binDir ? binDir : tsv);
	if (!(binDir && *binDir))
		*(strrchr(dir, '/') ? strrchr(dir, '/') : dir) = 0;
	while (fgets(line, sizeof line, fp))
		total += line[0] != '#' && line[0] != '\n';
	rewind(fp);
	startProgress();
	while (!r && fgets(line, sizeof line, fp)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '#' || !line[0])
			continue;
		int k = 0;
		for (char *t = strtok_r(line, "\t", &save); t && k < 7; t = strtok_r(NULL, "\t", &save))
			col[k++] = t;
		if (k == 7 && strcmp(col[6], "none") && !strchr(col[0], '-')) {
			struct stat st;
			snprintf(file, sizeof file, col[6][0] == '/' ? "%.0s%s" : "%s/%s", dir, col[6]);
			if (stat(file, &st)) {
				logm(M_ERROR, "Error: can't open %s for partition %s", file, col[2]);
				r = -2;
			} else
				logm(M_INFO, "Partition %s (id %s) programmed: %ld bytes", col[2], col[1], (long)st.st_size);
		}
		progress(++n, total ? total : 1);
	}
	fclose(fp);
	if (!r)
		logm(M_GREEN, "Flashing service completed successfully");
	return r;
}

int downloadFile(const wchar_t *path, int address, int skipErase, int doVerify, const wchar_t *binPath)
{
	if (!needConnection())
		return -1;
	if (!strcasecmp(ext_of(narrow(path)), "tsv"))
		return downloadLayout(narrow(path), narrow(binPath));
	fileData_C *f = parseFile(narrow(path));
	if (!f)
		return -2;
	uint32_t total = 0, done = 0;
	for (int i = 0; i < f->segmentsNbr; i++) {
		uint32_t a = segAddr(f, i, address);
		total += f->segments[i].size;
		if (f->segments[i].size && !regionOf(a, f->segments[i].size)) {
			logm(M_ERROR, "Error: data at 0x%08X..0x%08X is outside the device memory", a, a + f->segments[i].size - 1);
			freeFileData(f);
			return -3;
		}
	}
	if (rdpLevel()) {
		logm(M_ERROR, "Error: the flash is read-protected");
		freeFileData(f);
		return -4;
	}
	startProgress();
	logm(M_TITLE, "Memory Programming ...");
	logm(M_INFO, "Opening and parsing file: %s", narrow(path));
	for (int i = 0; i < f->segmentsNbr && !canceled; i++) {
		segmentData_C *s = &f->segments[i];
		uint32_t a = segAddr(f, i, address);
		if (!skipErase)
			eraseFor(a, s->size);
		for (int o = 0; o < s->size && !canceled; o += 1024) {
			int n = s->size - o < 1024 ? s->size - o : 1024;
			memWrite(a + o, s->data + o, n);
			done += n;
			progress(done, total ? total : 1);
			usleep(5000); /* a programming step takes a while, so a running download can be canceled */
		}
	}
	int r = canceled ? -5 : 0;
	if (!r) {
		logm(M_GREEN, "File download complete");
		if (doVerify && verify(f, address))
			r = -6;
	} else
		logm(M_ERROR, "Download canceled");
	freeFileData(f);
	return r;
}

static differentDataValues *diffs;

int compareData(const char *first, const char *second, int address, int width, void **list)
{
	init();
	*list = NULL;
	diffStatus = -1;
	int w = width == 16 ? 2 : width == 32 ? 4 : 1, n = 0, cap = 0;
	fileData_C *a = parseFile(first), *b = second ? parseFile(second) : NULL;
	if (!a || (second && !b) || (!second && !needConnection())) {
		freeFileData(a);
		freeFileData(b);
		return 0;
	}
	for (int i = 0; i < a->segmentsNbr; i++) {
		segmentData_C *s = &a->segments[i];
		uint32_t base = second ? (uint32_t)s->address : segAddr(a, i, address);
		uint8_t *other = calloc(s->size + 4, 1);
		if (second) {          /* the same addresses in the second file (its bytes, 0 where it has none) */
			for (int j = 0; j < b->segmentsNbr; j++)
				for (int k = 0; k < b->segments[j].size; k++) {
					int64_t off = (int64_t)(uint32_t)b->segments[j].address + k - base;
					if (off >= 0 && off < s->size)
						other[off] = b->segments[j].data[k];
				}
		} else
			memRead(base, other, s->size);
		for (int k = 0; k < s->size; k += w) {
			uint32_t x = 0, y = 0;
			for (int q = 0; q < w && k + q < s->size; q++) {
				x |= (uint32_t)s->data[k + q] << (8 * q);
				y |= (uint32_t)other[k + q] << (8 * q);
			}
			if (x == y)
				continue;
			if (n == cap)
				diffs = realloc(diffs, (cap = cap ? 2 * cap : 256) * sizeof *diffs);
			diffs[n++] = (differentDataValues){ (int)(base + k), (int)x, (int)y };
		}
		free(other);
	}
	freeFileData(a);
	freeFileData(b);
	diffStatus = 0;
	logm(n ? M_WARNING : M_GREEN, n ? "%d different data found" : "No different data found", n);
	*list = n ? diffs : NULL;
	return n;
}

/* ------------------------------------------------------------------ option bytes */

typedef struct { const char *name, *desc; int word, off, width; const char *values; int mult, offs; } obField; /* mult, offs: equation of fields without values */
static const obField obFields[] = {
	{ "RDP", "Read protection option byte", 0, 0, 8, "0xAA:Level 0, no protection|0xBB:Level 1, read protection|0xCC:Level 2, chip protection" },
	{ "BOR_LEV", "BOR reset level", 0, 8, 3, "0:1.7 V|1:2.0 V|2:2.2 V|3:2.5 V|4:2.8 V" },
	{ "nRST_STOP", "Reset on Stop mode entry", 0, 12, 1, "0:Reset generated|1:No reset generated" },
	{ "nRST_STDBY", "Reset on Standby mode entry", 0, 13, 1, "0:Reset generated|1:No reset generated" },
	{ "nRST_SHDW", "Reset on Shutdown mode entry", 0, 14, 1, "0:Reset generated|1:No reset generated" },
	{ "IWDG_SW", "Independent watchdog selection", 0, 16, 1, "0:Hardware|1:Software" },
	{ "IWDG_STOP", "Independent watchdog counter in Stop mode", 0, 17, 1, "0:Frozen|1:Running" },
	{ "IWDG_STDBY", "Independent watchdog counter in Standby mode", 0, 18, 1, "0:Frozen|1:Running" },
	{ "WWDG_SW", "Window watchdog selection", 0, 19, 1, "0:Hardware|1:Software" },
	{ "nBOOT1", "Boot configuration", 0, 23, 1, "0:Boot from SRAM when BOOT0 is 1|1:Boot from system memory when BOOT0 is 1" },
	{ "SRAM_PE", "SRAM parity check", 0, 24, 1, "0:Enabled|1:Disabled" },
	{ "nSWBOOT0", "Software BOOT0", 0, 26, 1, "0:BOOT0 from nBOOT0|1:BOOT0 from pin" },
	{ "nBOOT0", "nBOOT0 option bit", 0, 27, 1, "0:nBOOT0 = 0|1:nBOOT0 = 1" },
	{ "TZEN", "Global TrustZone security", 0, 20, 1, "0:Disabled|1:Enabled" },
	{ "WRP1A_STRT", "Write protection area A start page", 1, 0, 7, NULL, 0x800, 0x08000000 },
	{ "WRP1A_END", "Write protection area A end page", 1, 16, 7, NULL, 0x800, 0x08000000 },
	{ "LOCKBL", "Bootloader lock", 1, 31, 1, "0:Unlocked|1:Locked" },   /* password provisioning parts only */
	{ "NSBOOTADD0", "Non-secure boot base address 0", 2, 7, 25, NULL, 0x80, 0 },   /* TrustZone parts only */
	{ "NSBOOTADD1", "Non-secure boot base address 1", 3, 7, 25, NULL, 0x80, 0 },
};
#define NOB (int)(sizeof obFields / sizeof *obFields)
static const struct { const char *name; int first, count; } obCats[] = {
	{ "Read Out Protection", 0, 1 }, { "BOR Level", 1, 1 }, { "User Configuration", 2, 12 }, { "Write Protection", 14, 2 },
	{ "Boot Lock", 16, 1 }, { "Boot Address", 17, 2 },
};
#define LOCKBL_PART (tg->id == 0x484)   /* the password provisioning target has the LOCKBL option byte */
#define TZ_PART (tg->id == 0x482)       /* the TrustZone target has the boot address option bytes */
/* the fields of this target: the first 16, then LOCKBL or the boot addresses by part */
static int obShown(int i) { return i < 16 || (i == 16 ? LOCKBL_PART : TZ_PART); }

static bit_C obBits[NOB];
static bit_C *obBitPtrs[NOB + 6];
static category_C obCategories[6];
static category_C *obCatPtrs[7];
static bank_C obBank;
static bank_C *obBankPtrs[2];
static peripheral_C obPeriph;
static bitCoefficient_C obEq[NOB];

static void buildTree(void)
{
	if (obPeriph.name)
		return;
	for (int i = 0; i < NOB; i++) {
		const obField *f = &obFields[i];
		bit_C *b = &obBits[i];
		/* value-line parts have the user option word only */
		*b = (bit_C){ f->name, f->desc, f->word * 4, f->off, f->width, 0, 0, NULL, NULL, NULL, 0, f->word == 0 };
		if (f->values) {
			char *s = strdup(f->values), *save = NULL;
			b->values = calloc(16, sizeof *b->values);
			for (char *t = strtok_r(s, "|", &save); t; t = strtok_r(NULL, "|", &save)) {
				bitValue_C *v = malloc(sizeof *v);
				char *c = strchr(t, ':');
				*c = 0;
				*v = (bitValue_C){ (int)strtol(t, NULL, 0), c + 1 };
				b->values[b->valuesNbr++] = v;
			}
		} else {
			obEq[i] = (bitCoefficient_C){ f->mult, f->offs };
			b->equation = &obEq[i];
		}
	}
	int k = 0, n = 0;
	for (int c = 0; c < 6; c++) {
		if (!obShown(obCats[c].first))
			continue;
		obCategories[n] = (category_C){ obCats[c].name, obCats[c].count, &obBitPtrs[k] };
		for (int i = 0; i < obCats[c].count; i++)
			obBitPtrs[k++] = &obBits[obCats[c].first + i];
		obBitPtrs[k++] = NULL;
		obCatPtrs[n] = &obCategories[n];
		n++;
	}
	obBank = (bank_C){ 16, OPTR_ADDR, 0, n, obCatPtrs };
	obBankPtrs[0] = &obBank;
	obPeriph = (peripheral_C){ "Option Bytes", "User option bytes of the simulated target", 1, obBankPtrs };
}

static void treeValues(const uint32_t *words)
{
	for (int i = 0; i < NOB; i++)
		obBits[i].bitValue = (int)((words[obFields[i].word] >> obFields[i].off) & ((1u << obFields[i].width) - 1));
}

void *initOptionBytesInterface(int deviceId)
{
	init();
	buildTree();
	if (deviceId) {            /* factory values of a known device */
		static const uint32_t factory[4] = { 0xFFEFF8AA, 0x0000007F, 0x08000000, 0x0BF90000 };
		if (!*deviceName(deviceId))
			return NULL;
		treeValues(factory);
		return &obPeriph;
	}
	if (!needConnection())
		return NULL;
	treeValues(ob);
	logm(M_VERB1, "Option bytes read");
	return &obPeriph;
}

int writeOptionBytes(const char *cmd)
{
	if (!needConnection())
		return -1;
	uint32_t w[4] = { ob[0], ob[1], ob[2], ob[3] };
	char *s = strdup(cmd ? cmd : ""), *save = NULL;
	int bad = 0, n = 0;
	for (char *t = strtok_r(s, " \t", &save); t; t = strtok_r(NULL, " \t", &save)) {
		char *eq = strchr(t, '=');
		if (!eq)
			continue;              /* "-ob" */
		*eq = 0;
		int i = 0;
		while (i < NOB && strcasecmp(obFields[i].name, t))
			i++;
		if (i == NOB || !obShown(i)) {
			logm(M_ERROR, "Error: unknown option byte %s", t);
			bad = 1;
			continue;
		}
		uint32_t mask = ((1u << obFields[i].width) - 1) << obFields[i].off;
		uint32_t v = (uint32_t)strtoul(eq + 1, NULL, 0);
		w[obFields[i].word] = (w[obFields[i].word] & ~mask) | ((v << obFields[i].off) & mask);
		n++;
	}
	free(s);
	if (bad)
		return -1;
	if (rdpLevel() && (w[0] & 0xFF) == 0xAA) {   /* regression to level 0 erases the flash */
		memset(flash.mem, 0xFF, flash.size);
		logm(M_WARNING, "RDP regression: the flash memory is erased");
	}
	memcpy(ob, w, sizeof w);
	logm(M_GREEN, "Option bytes successfully programmed (%d)", n);
	return 0;
}

/* ------------------------------------------------------------------ external loaders */

/* A loader (.stldr) read by this stand-in is a text file of "key=value" lines: name, type (the GUI's numbers,
 * 3 = NOR flash, 7 = SPI flash), start, size, page, sector (size of its sectors); each selected loader has an
 * external flash of its start and size (up to 1 MB), kept in its slot while other loaders come and go. Loaders are
 * looked for in <path>/ExternalLoader, else in the ExternalLoader folder next to this library (sample ones ship
 * with the stand-in). Callers name a loader by its file name, which is what filePath holds. */
#define MAX_LOADERS 16
static deviceSector extSectors[MAX_LOADERS], extLoaderSectors[MAX_SELECTED];
static externalLoader extLoaders[MAX_LOADERS];
static char extPath[MAX_SELECTED][1024];
static externalStorageInfo extInfo;
static char loaderDir[512];

static int readLoader(const char *file, externalLoader *l, deviceSector *s)
{
	FILE *f = fopen(file, "r");
	char line[256], key[32];
	unsigned long v;
	if (!f)
		return -1;
	memset(l, 0, sizeof *l);
	*s = (deviceSector){ 0, 0 };
	snprintf(l->filePath, sizeof l->filePath, "%s", strrchr(file, '/') ? strrchr(file, '/') + 1 : file);
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (sscanf(line, "name=%99s", l->deviceName) == 1 || sscanf(line, "%31[a-z]=%li", key, &v) != 2)
			continue;
		if (!strcmp(key, "type")) l->deviceType = (int)v;
		else if (!strcmp(key, "start")) l->deviceStartAddress = (int)v;
		else if (!strcmp(key, "size")) l->deviceSize = (int)v;
		else if (!strcmp(key, "page")) l->pageSize = (int)v;
		else if (!strcmp(key, "sector")) s->sectorSize = (int)v;
	}
	fclose(f);
	if (!*l->deviceName || !l->deviceSize || s->sectorSize <= 0)
		return -1;
	s->sectorNum = l->deviceSize / s->sectorSize;
	l->sectorsTypeNbr = 1;
	l->sectors = s;
	return 0;
}

static int scanLoaders(const char *dir)
{
	char file[512];
	struct dirent *e;
	DIR *d = opendir(dir);
	int n = 0;
	while (d && (e = readdir(d)) && n < MAX_LOADERS) {
		size_t len = strlen(e->d_name);
		if (len < 6 || strcasecmp(e->d_name + len - 6, ".stldr"))
			continue;
		snprintf(file, sizeof file, "%.400s/%s", dir, e->d_name);
		if (readLoader(file, &extLoaders[n], &extSectors[n]) == 0)
			n++;
	}
	if (d)
		closedir(d);
	if (n)
		snprintf(loaderDir, sizeof loaderDir, "%s", dir);
	return n;
}

void setLoadersPath(const char *path)
{
	init();
	if (path)
		snprintf(loadersPath, sizeof loadersPath, "%s", path);
}

/* 1 = no loader could be read */
int getExternalLoaders(const char *path, void **out)
{
	char dir[512];
	Dl_info info;
	init();
	snprintf(dir, sizeof dir, "%.480s/ExternalLoader", path ? path : loadersPath);
	int n = scanLoaders(dir);
	if (!n && dladdr((void *)getExternalLoaders, &info) && info.dli_fname) {
		snprintf(dir, sizeof dir, "%.480s", info.dli_fname);
		*strrchr(dir, '/') = 0;
		strcat(dir, "/ExternalLoader");
		n = scanLoaders(dir);
	}
	extInfo = (externalStorageInfo){ n, n ? extLoaders : NULL };
	*out = &extInfo;
	return n ? 0 : 1;
}

int setExternalLoaderPath(const char *loader, void **out, int mode)
{
	char file[1024];
	(void)mode;
	init();
	*out = NULL;
	snprintf(file, sizeof file, "%s%s%s", loader && !strchr(loader, '/') ? loaderDir : "",
		loader && !strchr(loader, '/') ? "/" : "", loader ? loader : "");
	externalLoader l;
	deviceSector s;
	if (!loader || readLoader(file, &l, &s)) {
		logm(M_ERROR, "Error: external loader %s can't be read", loader ? loader : "");
		return -1;
	}
	int k = 0;
	while (k < MAX_SELECTED && strcmp(extPath[k], file))   /* a loader selected before has its slot */
		k++;
	if (k == MAX_SELECTED) {   /* else an unused slot, else one whose loader is not selected */
		for (k = 0; k < MAX_SELECTED && ext[k].mem; k++)
			;
		for (int i = 0; k == MAX_SELECTED && i < MAX_SELECTED; i++)
			if (!extSelected[i])
				k = i;
		if (k == MAX_SELECTED) {
			logm(M_ERROR, "Error: %d external loaders are selected already", MAX_SELECTED);
			return -1;
		}
		snprintf(extPath[k], sizeof extPath[k], "%s", file);
		if (!ext[k].mem)
			ext[k].mem = malloc(EXT_SIZE);
		memset(ext[k].mem, 0xFF, EXT_SIZE);
	}
	extLoader[k] = l;
	extLoaderSectors[k] = s;
	extLoader[k].sectors = &extLoaderSectors[k];
	ext[k].base = (uint32_t)l.deviceStartAddress;
	ext[k].size = (uint32_t)l.deviceSize < EXT_SIZE ? (uint32_t)l.deviceSize : EXT_SIZE;
	ext[k].erasable = 1;
	ext[k].sector = (uint32_t)s.sectorSize;
	extSelected[k] = 1;
	lastLoader = k;
	*out = &extLoader[k];
	logm(M_VERB1, "External loader %s selected", l.deviceName);
	return 0;
}

/* Deselects the named loader; with no name, the loaders whose file is gone. */
void removeExternalLoader(const char *loader, int mode)
{
	(void)mode;
	int k = loader ? selectedLoader(loader) : -1;
	if (k >= 0)
		extSelected[k] = 0;
	for (k = 0; !loader && k < MAX_SELECTED; k++)
		if (extSelected[k] && access(extPath[k], F_OK))
			extSelected[k] = 0;
}

/* ------------------------------------------------------------------ automatic mode */

void automaticMode(const wchar_t *path, int address, int skipErase, int doVerify, int fullErase, const char *obCmd,
		int run, int serial, int serialAddress, int serialSize, const uint8_t *serialData)
{
	static uint32_t serialNumber;
	logm(M_TITLE, "Automatic mode");
	if (!connected && connectTarget(iface, NULL) < 0)   /* takes the target found on the opened interface */
		return;
	if (fullErase && massErase(""))
		return;
	if (path && *path && downloadFile(path, address, skipErase || fullErase, doVerify, NULL))   /* empty: no download */
		return;
	if (serial && serialSize > 0) {
		uint8_t buf[8] = { 0 };
		uint32_t v = 0;
		for (int i = 0; i < serialSize && i < 4; i++)
			v |= (uint32_t)(serialData ? serialData[i] : 0) << (8 * i);
		v += serialNumber++;
		for (int i = 0; i < serialSize && i < 8; i++)
			buf[i] = i < 4 ? (uint8_t)(v >> (8 * i)) : 0;
		memWrite(serialAddress, buf, serialSize < 8 ? serialSize : 8);
		logm(M_INFO, "Serial number 0x%X written at 0x%08X", v, serialAddress);
	}
	if (obCmd && *obCmd && writeOptionBytes(obCmd))
		return;
	if (run)
		running = 1;
	logm(M_GREEN, "Automatic mode: target programmed");
}

/* ------------------------------------------------------------------ core */

int coreControl(int op, int address)
{
	if (!needConnection())
		return -1;
	switch (op) {
	case CORE_RUN: running = 1; break;
	case CORE_HALT: running = 0; break;
	case CORE_STEP:
		if (running)
			return -1;
		core[15] += 2;
		break;
	case CORE_EXECUTE:
		core[15] = (uint32_t)address & ~1u;
		running = 1;
		break;
	default:                    /* resets start from the vector table */
		memset(core, 0, sizeof core);
		core[13] = core[17] = read32(flash.size ? FLASH_BASE : RAM_BASE);
		core[15] = read32((flash.size ? FLASH_BASE : RAM_BASE) + 4) & ~1u;
		core[14] = 0xFFFFFFFF;
		core[16] = 0x01000000;
		running = op != CORE_CORE_RESET;
	}
	logm(M_VERB1, running ? "Core running" : "Core halted, PC 0x%08X", core[15]);
	return 0;
}

int readCoreRegister(int reg, uint32_t *data)
{
	if (!needConnection() || reg < 0 || reg > 18)
		return -1;
	*data = core[reg];
	return 0;
}

int writeCoreRegister(int reg, int value)
{
	if (!needConnection() || reg < 0 || reg > 18)
		return -1;
	core[reg] = (uint32_t)value;
	if (reg == 13)
		core[(core[16] & 0x1FF) ? 17 : 18] = (uint32_t)value;
	return 0;
}

/* Decodes the fault status registers (CFSR, HFSR, SFSR, CCR) of the simulated core. */
void hardFaultAnalyzer(int *f)
{
	if (!needConnection())
		return;
	uint32_t cfsr = read32(0xE000ED28), hfsr = read32(0xE000ED2C), sfsr = read32(0xE000EDE4), ccr = read32(0xE000ED14);
	static const int cbit[] = { 0, 1, 3, 4, 5, -1, 8, 9, 10, 11, 12, 13, -1, 16, 17, 18, 19, 24, 25, 20 };
	int ipsr = core[16] & 0x1FF;
	memset(f, 0, 38 * sizeof *f);
	f[0] = ipsr ? 0 : 1;
	for (int i = 0; i < 20; i++)
		if (cbit[i] >= 0)
			f[1 + i] = (cfsr >> cbit[i]) & 1;
	f[6] = (cfsr >> 7) & 1 ? (int)read32(0xE000ED34) : 0;
	f[13] = (cfsr >> 15) & 1 ? (int)read32(0xE000ED38) : 0;
	f[21] = (hfsr >> 1) & 1;
	f[22] = (hfsr >> 30) & 1;
	f[23] = (hfsr >> 31) & 1;
	for (int i = 0; i < 8; i++)
		f[24 + i] = (sfsr >> i) & 1;
	f[32] = (sfsr >> 6) & 1 ? (int)read32(0xE000EDE8) : 0;
	f[33] = (ccr >> 4) & 1;
	f[34] = (ccr >> 3) & 1;
	uint32_t sp = core[13];
	f[35] = (int)read32(sp + 0x14);        /* calling function: stacked LR; faulting instruction: stacked PC */
	f[36] = (int)read32(sp + 0x18);
	f[37] = ipsr ? ipsr - 16 : -1;
	logm(M_INFO, "Fault analysis: CFSR 0x%08X HFSR 0x%08X", cfsr, hfsr);
}

/* ------------------------------------------------------------------ SWV (data written to ITM port 0) */

int swvConfig(double clockMHz, int port, int *baudrate)
{
	if (!needConnection() || iface != IF_STLINK || clockMHz <= 0)
		return 0;
	(void)port;
	int div = (int)(clockMHz * 1000000 / 2000000);
	*baudrate = (int)(clockMHz * 1000000 / (div > 0 ? div : 1));
	logm(M_INFO, "SWV configured: %d Hz", *baudrate);
	return 1;
}

static uint8_t swvOut[4097];

/* The data is NUL-terminated text. */
int swvGetPrintfData(void **data, int *size)
{
	pthread_mutex_lock(&swvLock);
	int n = swvLen;
	memcpy(swvOut, swvBuf, n);
	swvLen = 0;
	pthread_mutex_unlock(&swvLock);
	if (!n)
		return 0;
	swvOut[n] = 0;
	*data = swvOut;
	*size = n;
	if (swvLog)
		fwrite(swvOut, 1, n, swvLog), fflush(swvLog);
	return 1;
}

void swvControl(int op, const wchar_t *path)
{
	if (op == SWV_OPEN_LOG && path) {
		if (swvLog)
			fclose(swvLog);
		swvLog = fopen(narrow(path), "ab");
	} else if ((op == SWV_CLOSE_LOG || op == SWV_CLOSE) && swvLog) {
		fclose(swvLog);
		swvLog = NULL;
	} else if (op == SWV_RESET_INFO || op == SWV_RESTART)
		swvLen = 0;
}

/* ------------------------------------------------------------------ OTP and PMIC */

static int otpCount(void) { return tg->otpWords ? tg->otpWords : 96; }

static bit_C *otpBits;
static bit_C **otpBitPtrs;
static category_C *otpCats;
static category_C **otpCatPtrs;
static bank_C otpBank;
static bank_C *otpBankPtrs[2];
static peripheral_C otpPeriph;

void *initOtpInterface(void)
{
	if (!needConnection())
		return NULL;
	int n = otpCount() + 2;
	if (!otpCats) {
		otpCats = calloc(n, sizeof *otpCats);
		otpCatPtrs = calloc(n + 1, sizeof *otpCatPtrs);
		otpBits = calloc(2 * n, sizeof *otpBits);
		otpBitPtrs = calloc(3 * n, sizeof *otpBitPtrs);
		for (int c = 0; c < n; c++) {
			char *name = malloc(16);
			if (c < 2)
				strcpy(name, c ? "State" : "Version");
			else
				sprintf(name, "OTP%d", c - 2);
			otpBits[2 * c] = (bit_C){ "data", "Word value", 8 * c, 0, 32, c < 2 ? 1 : 0, 0, NULL, NULL, NULL, 0, 0 };
			otpBits[2 * c + 1] = (bit_C){ "status", "Word status", 8 * c + 4, 0, 32, 1, 0, NULL, NULL, NULL, 0, 0 };
			otpBitPtrs[3 * c] = &otpBits[2 * c];
			otpBitPtrs[3 * c + 1] = &otpBits[2 * c + 1];
			otpCats[c] = (category_C){ name, 2, &otpBitPtrs[3 * c] };
			otpCatPtrs[c] = &otpCats[c];
		}
		otpBank = (bank_C){ n * 8, 0, 0, n, otpCatPtrs };
		otpBankPtrs[0] = &otpBank;
		otpPeriph = (peripheral_C){ "OTP", "One-time programmable words", 1, otpBankPtrs };
	}
	for (int c = 0; c < n; c++) {
		otpBits[2 * c].bitValue = (int)(c < 2 ? otp[c] : otp[2 * c - 2]);
		otpBits[2 * c + 1].bitValue = c < 2 ? 0 : (int)otp[2 * c - 1];
	}
	return &otpPeriph;
}

static int otpBuf[1024];

int readOtpPartition(void **out)
{
	init();
	memset(otpBuf, 0, sizeof otpBuf);
	*out = otpBuf;
	if (!needConnection())
		return -1;
	startProgress();
	memcpy(otpBuf, otp, (2 + 2 * otpCount()) * sizeof(int));
	progress(1, 1);
	logm(M_VERB1, "OTP partition read");
	return 0;
}

int saveOtpPartition(const wchar_t *path)
{
	if (!needConnection())
		return -1;
	FILE *fp = fopen(narrow(path), "wb");
	if (!fp)
		return -1;
	for (int i = 0; i < otpCount(); i++)
		fwrite(&otp[2 + 2 * i], 4, 1, fp);
	fclose(fp);
	logm(M_GREEN, "OTP partition saved to %s", narrow(path));
	return 0;
}

/* Programs an OTP word: bits can only be set, a locked word can't change. */
static int otpWrite(int word, uint32_t value, int lock)
{
	if (word < 0 || word >= otpCount()) {
		logm(M_ERROR, "Error: OTP word %d does not exist", word);
		return -1;
	}
	uint32_t *v = &otp[2 + 2 * word], *st = v + 1;
	if (*st & 0x40000000u) {
		logm(M_ERROR, "Error: OTP word %d is locked", word);
		return -1;
	}
	*v |= value;
	if (lock)
		*st |= 0x40000000u;
	return 0;
}

int otpCommand(int op, const char *cmd)
{
	if (!needConnection())
		return -1;
	if (op == OTP_PRINT_HASH) {
		uint32_t h = 2166136261u;
		for (int i = 0; i < otpCount(); i++)
			h = (h ^ otp[2 + 2 * i]) * 16777619u;
		logm(M_INFO, "OTP hash: 0x%08X", h);
		return 0;
	}
	char *s = strdup(cmd ? cmd : ""), *p;
	int r = 0, word = -1, lock = 0;
	if (op == OTP_FILE_DOWNLOAD) {
		char *q1 = strchr(s, '"'), *q2 = q1 ? strchr(q1 + 1, '"') : NULL, *w = q2 ? strstr(q2, "word=") : NULL;
		lock = strstr(s, " lock ") != NULL;
		if (!q2 || !w) {
			free(s);
			return -1;
		}
		*q2 = 0;
		word = atoi(w + 5);
		FILE *fp = fopen(q1 + 1, "rb");
		uint32_t v;
		if (!fp)
			r = -1;
		while (fp && !r && fread(&v, 4, 1, fp) == 1)
			r = otpWrite(word++, v, lock);
		if (fp)
			fclose(fp);
	} else {
		char *save = NULL;
		for (p = strtok_r(s, " ", &save); p; p = strtok_r(NULL, " ", &save)) {
			if (!strncmp(p, "word=", 5)) {
				word = (int)strtol(p + 5, NULL, 0);
				if (op == OTP_LOCK)
					r |= otpWrite(word, 0, 1);
			} else if (!strncmp(p, "value=", 6) && op == OTP_WRITE)
				r |= otpWrite(word, (uint32_t)strtoul(p + 6, NULL, 0), 0);
		}
	}
	free(s);
	logm(r ? M_ERROR : M_GREEN, r ? "Error: OTP programming failed" : "OTP programming done");
	return r;
}

static uint8_t pmicBuf[48];

int readPmicPartition(void **out, int length)
{
	init();
	memset(pmicBuf, 0, sizeof pmicBuf);
	*out = pmicBuf;
	if (!needConnection() || tg->id != 0x500 || length > 48)
		return -1;
	memcpy(pmicBuf, pmic, length);
	return 0;
}

int writePmicPartition(const uint8_t *data, int offset, int length)
{
	if (!needConnection() || tg->id != 0x500 || length > 40)
		return -1;
	memcpy(pmic + 8, data + offset, length);
	logm(M_GREEN, "PMIC NVM programmed");
	return 0;
}

/* ------------------------------------------------------------------ wireless stack (non-zero = success) */

static int fileExists(const wchar_t *w)
{
	struct stat st;
	return w && stat(narrow(w), &st) == 0;
}

int wirelessCommand(int op, const wchar_t *path, int address, int a1, int a2, int a3)
{
	(void)a1;
	if (!needConnection())
		return 0;
	if (tg->id != 0x495) {
		logm(M_ERROR, "Error: the device has no wireless coprocessor");
		return 0;
	}
	switch (op) {
	case WB_UPGRADE:
		if (downloadFile(path, address, 0, a3, NULL))
			return 0;
		stackInstalled = 1;
		ram.mem[0x10016] = 0x0F; ram.mem[0x10017] = 0x01;   /* stack version word: v1.15 */
		if (a2)
			running = 1;
		logm(M_GREEN, "Firmware upgrade success");
		return 1;
	case WB_DELETE:
		stackInstalled = 0;
		ram.mem[0x10016] = ram.mem[0x10017] = 0;
		logm(M_GREEN, "Firmware delete success");
		return 1;
	case WB_START_STACK:
		if (!stackInstalled) {
			logm(M_ERROR, "Error: no wireless stack installed");
			return 0;
		}
		return 1;
	case WB_UPDATE_AUTH_KEY:
	case WB_WRITE_USER_KEY:
		if (!fileExists(path)) {
			logm(M_ERROR, "Error: can't open %s", narrow(path));
			return 0;
		}
		return 1;
	default:
		return 1;
	}
}

/* ------------------------------------------------------------------ read-out protection */

int rdpCommand(int op, long long p1, long long p2, long long p3, long long p4, int ap)
{
	(void)ap;
	/* the level 2 regression goes through an interface opened without connection */
	if (!(op == RDP_UNLOCK2 && iface == IF_STLINK) && !needConnection())
		return op == RDP_READ_UNPROTECT || op == RDP_TZEN_REGRESSION ? -1 : 0;
	uint32_t key[4] = { (uint32_t)p1, (uint32_t)p2, (uint32_t)p3, (uint32_t)p4 };
	int k = op == RDP_LOCK2 || op == RDP_UNLOCK2 || op == RDP_DISABLE2;
	switch (op) {
	case RDP_LOCK1:
	case RDP_LOCK2:             /* a key of all ones removes the password */
		memcpy(rdpKey[k], key, sizeof key);
		rdpKeySet[k] = !(key[0] == 0xFFFFFFFFu && key[1] == 0xFFFFFFFFu
				&& (!(key[2] | key[3]) || (key[2] == 0xFFFFFFFFu && key[3] == 0xFFFFFFFFu)));
		logm(M_GREEN, rdpKeySet[k] ? "RDP%d password set" : "RDP%d password removed", k + 1);
		return 1;
	case RDP_UNLOCK1:
	case RDP_UNLOCK2:
		/* 64-bit keys (words 3 and 4 stored as 0) are compared on their two words */
		if (!rdpKeySet[k] || memcmp(rdpKey[k], key, rdpKey[k][2] | rdpKey[k][3] ? sizeof key : 2 * sizeof *key)) {
			logm(M_ERROR, "Error: wrong RDP%d password", k + 1);
			return 0;
		}
		/* fall through: regression */
	case RDP_UNLOCK_CHIP:
	case RDP_READ_UNPROTECT:
		ob[0] = (ob[0] & ~0xFFu) | 0xAA;
		memset(flash.mem, 0xFF, flash.size);
		logm(M_GREEN, "Read protection regressed to level 0, the flash is erased");
		return op == RDP_READ_UNPROTECT ? 0 : 1;
	case RDP_TZEN_REGRESSION:  /* TrustZone off, RDP level 0, flash erased */
		ob[0] = (ob[0] & ~0x1000FFu) | 0xAA;
		memset(flash.mem, 0xFF, flash.size);
		logm(M_GREEN, "TrustZone regression done: TZEN = 0, RDP level 0, the flash is erased");
		return 0;
	case RDP_DISABLE1:
	case RDP_DISABLE2:
		rdpKeySet[k] = 0;
		return 1;
	default:
		return 0;
	}
}

/* ------------------------------------------------------------------ debug authentication, security services */

static char daStr[16][512];
static int daInt[16];
/* Permissions the simulated device grants: the eight the debug authentication window reads, in its order
 * (zero-padded so they also read as wide strings) */
static char perm[8][64] = { "Non-Secure Intrusive Debug (Level1)", "Non-Secure Intrusive Debug (Level2)",
	"Non-Secure Intrusive Debug (Level3)", "Secure Intrusive Debug (Level1)", "Secure Intrusive Debug (Level2)",
	"Secure Intrusive Debug (Level3)", "Partial Regression", "Full Regression" };
static char *perms[9] = { perm[0], perm[1], perm[2], perm[3], perm[4], perm[5], perm[6], perm[7], NULL };
static int permCount = 8;

void *debugAuthBuffer(int which)
{
	init();
	if (which == 13)
		return perms;
	if (which == 14)
		return &permCount;
	if (which == 4 || which == 5 || which == 6 || (which >= 9 && which <= 12))
		return &daInt[which];
	return daStr[which];
}

static sfiSegmentInformation sfiSegs[1];
static int sfiCount;

int getSfiSegments(const wchar_t *path, void **out)
{
	*out = sfiCount ? sfiSegs : NULL;
	(void)path;
	return sfiCount;
}

static char mpuPid[32];

int getMpuProductID(void **out, const wchar_t *tfa)
{
	*out = mpuPid;
	if (!needConnection() || !fileExists(tfa))
		return -1;
	snprintf(mpuPid, sizeof mpuPid, "%08X5A", (unsigned)tg->id << 16);
	return 0;
}

static int hsmCounter = 10;     /* licenses left on the HSM of slot 1 */

static int hsmTake(int slot)
{
	if (slot != 1 || hsmCounter <= 0)
		return 0;
	hsmCounter--;
	return 1;
}

/* a license file is accepted when it exists and can be read */
static int readable(const wchar_t *w)
{
	char b[64];
	FILE *f = fopen(narrow(w), "rb");
	size_t n = f ? fread(b, 1, sizeof b, f) : 0;
	if (f)
		fclose(f);
	return n > 0;
}

int securityCommand(int op, const wchar_t *s1, const wchar_t *s2, const wchar_t *s3, const wchar_t *s4, int a1, int a2)
{
	(void)s3; (void)s4; (void)a2;
	init();
	struct stat st;
	switch (op) {
	case SEC_SFI_PARSE:          /* the image is opaque here: one firmware segment the size of the file */
		sfiCount = 0;
		if (!s1 || stat(narrow(s1), &st))
			return -1;
		memcpy(sfiSegs[0].sfiType, "F", 2);
		sfiSegs[0].sfiAddress = (int)FLASH_BASE;
		sfiSegs[0].sfiSize = (int)st.st_size;
		sfiCount = 1;
		return 0;
	case SEC_KMS_CREDENTIAL: {   /* header file of 0x.. bytes -> Sigfox_EmbKey.bin beside it */
		char *in = narrow(s1), out[1100], tok[64];
		FILE *fi = fopen(in, "r"), *fo;
		if (!fi)
			return -1;
		snprintf(out, sizeof out, "%s", in);
		char *sl = strrchr(out, '/');
		snprintf(sl ? sl + 1 : out, sizeof out - (sl ? (size_t)(sl + 1 - out) : 0), "Sigfox_EmbKey.bin");
		if (!(fo = fopen(out, "wb"))) {
			fclose(fi);
			return -1;
		}
		int c, n = 0, k = 0;
		while ((c = fgetc(fi)) != EOF) {
			if (isalnum(c) && k < 63) { tok[k++] = (char)c; continue; }
			tok[k] = 0;
			if (k > 2 && (tok[0] == '0') && (tok[1] == 'x' || tok[1] == 'X')) {
				fputc((int)strtol(tok, NULL, 16), fo);
				n++;
			}
			k = 0;
		}
		fclose(fi);
		fclose(fo);
		return n ? 0 : -1;
	}
	case SEC_DEBUG_AUTH:
		if (a1 == 2) {           /* discovery */
			daInt[5] = 2;        /* certificate scheme */
			daInt[6] = tg->id;
			strcpy(daStr[7], "ST_LIFECYCLE_CLOSED");
			strcpy(daStr[8], "Ecdsa-P256 SHA256");
			return 0;
		}
		if (a1 == 3) {           /* close the debug opened by authentication */
			logm(M_GREEN, "Debug closed");
			return 0;
		}
		if (!fileExists(s2) || !fileExists(s3)) {
			logm(M_ERROR, "Error: debug authentication needs a key and a certificate file");
			return -1;
		}
		logm(M_GREEN, "Debug authentication done");
		return 1;
	case SEC_SET_PERMISSION:
		return 0;
	case SEC_OTP_PROVISION: {    /* password provisioning, connected or not: password.bin in the chosen folder */
		char out[1100];
		FILE *fo;
		snprintf(out, sizeof out, "%s/password.bin", narrow(s2));
		if (!s1 || !s2 || !(fo = fopen(out, "wb"))) {
			logm(M_ERROR, "Error: can't write %s", out);
			return -1;
		}
		fputs(narrow(s1), fo);
		fclose(fo);
		logm(M_GREEN, "Password provisioned: %s", out);
		return 0;
	}
	case SEC_OBK_PROVISION:
	case SEC_OTP_PROVISION_LOCK:
	case SEC_CHIP_CERTIFICATE:
	case SEC_MPU_CHIP_CERTIFICATE:
		if (!needConnection() || !s1)
			return -1;
		if (op == SEC_CHIP_CERTIFICATE || op == SEC_MPU_CHIP_CERTIFICATE) {  /* device identity certificate */
			FILE *fo = fopen(narrow(s1), "wb");
			if (!fo)
				return -1;
			fprintf(fo, "simulated device 0x%03X certificate\n", tg->id);
			fclose(fo);
		} else if (!fileExists(s1)) {  /* input file or folder */
			logm(M_ERROR, "Error: can't open %s", narrow(s1));
			return -1;
		}
		logm(M_GREEN, "Operation done");
		return 0;
	case SEC_SFI_PROGRAM:        /* encrypted images: the license comes from a file or from the HSM */
	case SEC_SSP_PROGRAM:
		if (!needConnection())
			return -1;
		if (!fileExists(s1) || (s2 ? !readable(s2) : !hsmTake(a1))) {
			logm(M_ERROR, "Error: image file missing or no license (file unreadable or HSM slot %d empty)", a1);
			return -1;
		}
		startProgress();
		progress(1, 1);
		logm(M_GREEN, op == SEC_SFI_PROGRAM ? "SFI image installed" : "SSP image installed");
		return 0;
	case SEC_HSM_COUNTER:
		return a1 == 1 ? hsmCounter : 0;
	case SEC_HSM_LICENSE:        /* a license taken from the HSM, written to the file */
	case SEC_HSM_MPU_LICENSE: {
		FILE *fo;
		if (!needConnection() || !hsmTake(a1) || !(fo = fopen(narrow(s1), "wb")))
			return -1;
		fprintf(fo, "license for device 0x%03X from HSM slot %d\n", tg->id, a1);
		fclose(fo);
		logm(M_GREEN, "License written to %s", narrow(s1));
		return 0;
	}
	default:
		return -1;
	}
}
