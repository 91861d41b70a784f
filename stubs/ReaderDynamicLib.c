/*
 * Stand-in for the reader's native driver library, ReaderDynamicLib, and for the UHF RFID reader
 * behind it; neither can be had here. It opens no port or socket: each connection gets one
 * simulated reader whose tags come from the environment variable READER_TAGS, read at connect,
 * as comma-separated EPC:TID pairs in hex. CardIndex and ReaderAdr are ignored.
 */
#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TAGS 32
#define MAX_BYTES 62

enum { NO_LABEL = 2, PARAMETER_ERROR = 7, MEMORY_ERROR = 8, NO_SCANNER = 130, INIT_NET_ERROR = 133 };

/* banks[0] reserved, [1] EPC, [2] TID, [3] user */
typedef struct {
    unsigned char banks[4][MAX_BYTES];
    int len[4];
} Tag;

typedef struct {
    Tag tags[MAX_TAGS];
    int tagCount;
    int filterAddr, filterBits;
    unsigned char filterMask[MAX_BYTES];
    int antenna, polling, relay, autoMode;
    unsigned char output;
} Reader;

static int parseHex(const char *hex, int n, unsigned char *out) {
    int len = 0;
    while (len < MAX_BYTES && n - 2 * len >= 2 && sscanf(hex + 2 * len, "%2hhx", &out[len]) == 1) {
        len++;
    }
    return len;
}

static void openReader(void **handle) {
    Reader *r = calloc(1, sizeof(Reader));
    r->polling = 1;
    const char *env = getenv("READER_TAGS");
    while (env && *env && r->tagCount < MAX_TAGS) {
        const char *end = strchr(env, ',');
        const char *colon = strchr(env, ':');
        int n = end ? (int)(end - env) : (int)strlen(env);
        if (colon && colon < env + n) {
            Tag *t = &r->tags[r->tagCount++];
            t->len[0] = 8;
            t->len[1] = parseHex(env, (int)(colon - env), t->banks[1]);
            t->len[2] = parseHex(colon + 1, (int)(env + n - colon - 1), t->banks[2]);
            t->len[3] = 32;
        }
        env = end ? end + 1 : NULL;
    }
    *handle = r;
}

int ConnectScanner(void **phScanner, const char *ComPort, int *Baudrate) {
    if (ComPort == NULL || *ComPort == '\0') {
        return NO_SCANNER;
    }
    openReader(phScanner);
    return 0;
}

int Net_ConnectScanner(void **PortHandle, const char *IP, int Port, const char *LocalIP, int LocalPort) {
    struct in_addr addr;
    if (IP == NULL || inet_pton(AF_INET, IP, &addr) != 1) {
        return INIT_NET_ERROR;
    }
    openReader(PortHandle);
    return 0;
}

int DisconnectScanner(void *phScanner) {
    free(phScanner);
    return 0;
}

int Net_DisconnectScanner(void *PortHandle) {
    return DisconnectScanner(PortHandle);
}

static int bitAt(const unsigned char *bytes, int bit) {
    return (bytes[bit / 8] >> (7 - bit % 8)) & 1;
}

static int reported(const Reader *r, const Tag *t) {
    if (r->filterAddr + r->filterBits > t->len[1] * 8) {
        return 0;
    }
    for (int i = 0; i < r->filterBits; i++) {
        if (bitAt(t->banks[1], r->filterAddr + i) != bitAt(r->filterMask, i)) {
            return 0;
        }
    }
    return 1;
}

static int listTags(Reader *r, unsigned char *Buffer, int *EPCLength, int withTid) {
    int count = 0, idx = 0;
    for (int i = 0; i < r->tagCount; i++) {
        Tag *t = &r->tags[i];
        if (!reported(r, t)) {
            continue;
        }
        for (int bank = 1; bank <= 1 + withTid; bank++) {
            Buffer[idx] = (unsigned char)(t->len[bank] / 2);
            memcpy(Buffer + idx + 1, t->banks[bank], t->len[bank]);
            idx += t->len[bank] + 1;
        }
        count++;
    }
    *EPCLength = count;
    return 0;
}

int EPC1G2_ReadLabelID(Reader *phScanner, unsigned char EPCAndTIDMode, int AdrTID, unsigned char LenTID,
                       unsigned char *Password, unsigned char *Buffer, int *EPCLength, int CardIndex) {
    return listTags(phScanner, Buffer, EPCLength, 0);
}

int Net_EPC1G2_ReadLabelID(Reader *portHandle, unsigned char EPCAndTIDMode, int AdrTID, unsigned char LenTID,
                           unsigned char *Password, unsigned char *Buffer, int *EPCLength) {
    return listTags(portHandle, Buffer, EPCLength, 0);
}

int EPC1G2_ReadLabelIDTid(Reader *phScanner, unsigned char EPCAndTIDMode, int AdrTID, unsigned char LenTID,
                          unsigned char *Password, unsigned char *Buffer, int *EPCLength, int CardIndex) {
    return listTags(phScanner, Buffer, EPCLength, 1);
}

int Net_EPC1G2_ReadLabelIDTid(Reader *portHandle, unsigned char EPCAndTIDMode, int AdrTID, unsigned char LenTID,
                              unsigned char *Password, unsigned char *Buffer, int *EPCLength) {
    return listTags(portHandle, Buffer, EPCLength, 1);
}

/* Copies WordCount words at StartWordPrt between the tag named by its EPC and data. */
static int accessBlock(Reader *r, unsigned char AdrTagLen, const unsigned char *AdrTagData, unsigned char MemBank,
                       unsigned char StartWordPrt, unsigned char WordCount, unsigned char *data, int write) {
    for (int i = 0; i < r->tagCount; i++) {
        Tag *t = &r->tags[i];
        if (t->len[1] != AdrTagLen * 2 || memcmp(t->banks[1], AdrTagData, t->len[1]) != 0) {
            continue;
        }
        if (MemBank > 3 || (StartWordPrt + WordCount) * 2 > t->len[MemBank]) {
            return MEMORY_ERROR;
        }
        unsigned char *block = t->banks[MemBank] + StartWordPrt * 2;
        if (write) {
            memcpy(block, data, WordCount * 2);
        } else {
            memcpy(data, block, WordCount * 2);
        }
        return 0;
    }
    return NO_LABEL;
}

int EPC1G2_ReadWordBlock(Reader *phScanner, unsigned char AdrTagLen, unsigned char *AdrTagData, unsigned char MemBank,
                         unsigned char StartWordPrt, unsigned char WordCount, unsigned char *CardData,
                         unsigned char *AccessKey, int CardIndex) {
    return accessBlock(phScanner, AdrTagLen, AdrTagData, MemBank, StartWordPrt, WordCount, CardData, 0);
}

int Net_EPC1G2_ReadWordBlock(Reader *portHandle, unsigned char AdrTagLen, unsigned char *AdrTagData,
                             unsigned char MemBank, unsigned char StartWordPrt, unsigned char WordCount,
                             unsigned char *CardData, unsigned char *AccessKey) {
    return accessBlock(portHandle, AdrTagLen, AdrTagData, MemBank, StartWordPrt, WordCount, CardData, 0);
}

int EPC1G2_WriteWordBlock(Reader *phScanner, unsigned char AdrTagLen, unsigned char *AdrTagData, unsigned char MemBank,
                          unsigned char StartWordPrt, unsigned char WordCount, unsigned char *data,
                          unsigned char *AccessKey, int CardIndex) {
    return accessBlock(phScanner, AdrTagLen, AdrTagData, MemBank, StartWordPrt, WordCount, data, 1);
}

int Net_EPC1G2_WriteWordBlock(Reader *portHandle, unsigned char AdrTagLen, unsigned char *AdrTagData,
                              unsigned char MemBank, unsigned char StartWordPrt, unsigned char WordCount,
                              unsigned char *data, unsigned char *AccessKey) {
    return accessBlock(portHandle, AdrTagLen, AdrTagData, MemBank, StartWordPrt, WordCount, data, 1);
}

static int validBitmap(int bitmap) {
    return bitmap != 0 && (bitmap & ~0xFFFF) == 0;
}

int SetAntenna(Reader *phScanner, int AntSet, int CardIndex) {
    if (!validBitmap(AntSet)) {
        return PARAMETER_ERROR;
    }
    phScanner->antenna = AntSet;
    return 0;
}

int Net_SetAntenna(Reader *phScanner, int AntSet) {
    return SetAntenna(phScanner, AntSet, 0);
}

int SelectAntenna(Reader *phScanner, unsigned char Ant, int CardIndex) {
    if (Ant < 1 || Ant > 16) {
        return PARAMETER_ERROR;
    }
    phScanner->antenna = 1 << (Ant - 1);
    return 0;
}

int Net_SelectAntenna(Reader *phScanner, unsigned char Ant) {
    return SelectAntenna(phScanner, Ant, 0);
}

int AutoMode(Reader *phScanner, unsigned char Start, int ReaderAdr) {
    phScanner->autoMode = Start;
    return 0;
}

int Net_AutoMode(Reader *phScanner, unsigned char Start) {
    return AutoMode(phScanner, Start, 0);
}

int SetAntPolling(Reader *phScanner, int AntBitmap, int CardIndex) {
    if (!validBitmap(AntBitmap)) {
        return PARAMETER_ERROR;
    }
    phScanner->polling = AntBitmap;
    return 0;
}

int Net_SetAntPolling(Reader *phScanner, int AntBitmap) {
    return SetAntPolling(phScanner, AntBitmap, 0);
}

int GetAntPolling(Reader *phScanner, int *RefAnt, int CardIndex) {
    *RefAnt = phScanner->polling;
    return 0;
}

int Net_GetAntPolling(Reader *phScanner, int *RefAnt) {
    return GetAntPolling(phScanner, RefAnt, 0);
}

int SetRelay(Reader *phScanner, int ComBit, int CardIndex) {
    phScanner->relay = ComBit;
    return 0;
}

int Net_SetRelay(Reader *phScanner, int ComBit) {
    return SetRelay(phScanner, ComBit, 0);
}

int GetRelay(Reader *phScanner, int *RefComBit, int CardIndex) {
    *RefComBit = phScanner->relay;
    return 0;
}

int Net_GetRelay(Reader *phScanner, int *RefComBit) {
    return GetRelay(phScanner, RefComBit, 0);
}

int SetOutputPin(Reader *phScanner, unsigned char OutputPin, int CardIndex) {
    phScanner->output = OutputPin;
    return 0;
}

int Net_SetOutputPin(Reader *phScanner, unsigned char OutputPin) {
    return SetOutputPin(phScanner, OutputPin, 0);
}

int GetOutputPin(Reader *phScanner, int *RefComBit, int CardIndex) {
    *RefComBit = phScanner->output;
    return 0;
}

int Net_GetOutputPin(Reader *phScanner, int *RefComBit) {
    return GetOutputPin(phScanner, RefComBit, 0);
}

/* The inputs are wired to the outputs. */
int GetInputPin(Reader *phScanner, int *RefComBit, int CardIndex) {
    return GetOutputPin(phScanner, RefComBit, CardIndex);
}

int Net_GetInputPin(Reader *phScanner, int *RefComBit) {
    return GetInputPin(phScanner, RefComBit, 0);
}

/* From then on only tags whose EPC, from bit addr on, matches the first bits of mask are reported. */
int SetReportFilter(Reader *phScanner, int addr, int bits, unsigned char *mask, int CardIndex) {
    if (addr < 0 || bits < 0 || bits > MAX_BYTES * 8) {
        return PARAMETER_ERROR;
    }
    phScanner->filterAddr = bits ? addr : 0;
    phScanner->filterBits = bits;
    memcpy(phScanner->filterMask, mask, bits / 8);
    return 0;
}

int Net_SetReportFilter(Reader *phScanner, int addr, int bits, unsigned char *mask) {
    return SetReportFilter(phScanner, addr, bits, mask, 0);
}

int GetReaderVersion(Reader *hScanner, int *SubVersion, int *UpdateVersion, int CardIndex) {
    *SubVersion = 1;
    *UpdateVersion = 0;
    return 0;
}

int Net_GetReaderVersion(Reader *hScanner, int *SubVersion, int *UpdateVersion) {
    return GetReaderVersion(hScanner, SubVersion, UpdateVersion, 0);
}
