/*
 * framehandle_jni.c: 智能热水壶通信协议帧的打包/解包, the native side of protocol/FrameHandle.java
 * (libframehandle_jni). Every frame, in either direction, is laid out as:
 *
 *   [0]  protocol id: 1 = V1, 2 = new. V1 packers write 1, *_New packers 2, the packers that
 *        serve both kettle generations 1. The kettle answers with its own id.
 *   [1]  command code
 *   CmdHead, for 0xA0 A1 B0 B1 C0 C1 D0 D1 F0 only: KettleId 5, AppUid 6, CommPassword 6
 *   ExecuteStatus, 1 byte, in the kettle's acks to those commands (not in the 0xF0 report)
 *   data, in the field order of FrameHandle's nested classes, numbers big-endian:
 *     0x02 search: KettleId 5 (FF x5 asks any kettle); its reply and the 0x01 smart-config
 *          finish report: KettleId 5, IP address 4
 *     0xA0 register: AppUserName 6 chars as 12 bytes UTF-16BE, CommPassword 6; ack: nothing
 *     0xA1 modify password: OldPassword 6, NewPassword 6; ack: nothing
 *     0xB0 read working info, 0xD0 abort, 0xD1 abort force, 0xB1 read product data: nothing;
 *          their acks: AckWorkingInfo (0xB1: KettleId 5)
 *     mode block: ModeID 2, ModeNameActualLen 1, ModeName (V1 12 bytes, new 48, zero-padded),
 *          HeatWaterParam DestTemperature, isKeepWarm (new protocol: then isBoil, PurifyTime)
 *     0xC0 heat now: mode block; 0xC1 heat at a time: mode block, TimingTime Hour Minute,
 *          SystemTime Day Hour Minute
 *     AckWorkingInfo (acks of B0 C0 C1 D0 D1, the 0xF0 report): mode block, TimingTime H M,
 *          CurWaterInfo CurTemperate DestTemperate UesedTime H M, CurStatus StatusType
 *          StatusData 2, CurEvent EventType EventData 2 (V1 29 bytes, new 67 bytes)
 *   last 2 bytes: CRC-16/MODBUS (reflected poly 0xA001, init 0xFFFF) of all bytes before it,
 *        high byte first.
 *
 * 0xB1 and 0xD1 are this file's codes for the two commands FrameHandle declares without a code.
 * The 0x20 user-info exchange is built by hand in UserInfoActivity (no CmdHead, no CRC).
 * Packers work the mode name length out themselves (bytes before the first 0). Extractors fill
 * the given objects in place; on a short frame, another command code or a bad CRC they return
 * false, fill nothing and set ExecuteStatus.status to 5 (EXE_STATUS_RESERVE3_ERROR).
 */
#include <jni.h>
#include <string.h>

#define FH "Lcom/norderen/www/yidingkettle/protocol/FrameHandle$"
#define J(ret, name) JNIEXPORT ret JNICALL Java_com_norderen_www_yidingkettle_protocol_FrameHandle_##name
#define HEAD_LEN 17
#define BAD_STATUS 5
#define BUF_MAX 4096

typedef struct { JNIEnv *env; unsigned char *b; int pos; int unpack; } Io;
enum { D_NONE, D_REG, D_PWD, D_IMM, D_TIM, D_WORK, D_PROD };

static unsigned crc16(const unsigned char *p, int n)
{
    unsigned c = 0xFFFF;
    while (n-- > 0) {
        c ^= *p++;
        for (int i = 0; i < 8; i++) c = (c & 1) ? (c >> 1) ^ 0xA001 : c >> 1;
    }
    return c;
}

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static jobject sub(Io *io, jobject o, const char *name, const char *sig)
{
    return (*io->env)->GetObjectField(io->env, o, fid(io->env, o, name, sig));
}

static void setb(JNIEnv *env, jobject o, const char *name, int v)
{
    (*env)->SetByteField(env, o, fid(env, o, name, "B"), (jbyte)v);
}

/* one byte field */
static void fb(Io *io, jobject o, const char *name)
{
    if (io->unpack) setb(io->env, o, name, io->b[io->pos]);
    else io->b[io->pos] = (unsigned char)(*io->env)->GetByteField(io->env, o, fid(io->env, o, name, "B"));
    io->pos++;
}

/* one short field, big-endian */
static void fs(Io *io, jobject o, const char *name)
{
    jfieldID f = fid(io->env, o, name, "S");
    if (io->unpack) {
        (*io->env)->SetShortField(io->env, o, f, (jshort)(io->b[io->pos] << 8 | io->b[io->pos + 1]));
    } else {
        jshort v = (*io->env)->GetShortField(io->env, o, f);
        io->b[io->pos] = (unsigned char)(v >> 8);
        io->b[io->pos + 1] = (unsigned char)v;
    }
    io->pos += 2;
}

/* n frame bytes <-> a byte array; unpacking fills the array in place and zeroes its tail */
static void arr(Io *io, jbyteArray a, int n)
{
    static const jbyte zeros[64];
    JNIEnv *env = io->env;
    int alen = (*env)->GetArrayLength(env, a), k = alen < n ? alen : n;
    if (io->unpack) {
        (*env)->SetByteArrayRegion(env, a, 0, k, (const jbyte *)io->b + io->pos);
        for (int i = k; i < alen; i += 64)
            (*env)->SetByteArrayRegion(env, a, i, alen - i < 64 ? alen - i : 64, zeros);
    } else {
        memset(io->b + io->pos, 0, n);
        (*env)->GetByteArrayRegion(env, a, 0, k, (jbyte *)io->b + io->pos);
    }
    io->pos += n;
}

static void fa(Io *io, jobject o, const char *name, int n)
{
    jobject a = sub(io, o, name, "[B");
    arr(io, (jbyteArray)a, n);
    (*io->env)->DeleteLocalRef(io->env, a);
}

static void head(Io *io, jobject h)
{
    fa(io, h, "KettleId", 5);
    fa(io, h, "AppUid", 6);
    fa(io, h, "CommPassword", 6);
}

static void time_(Io *io, jobject o, const char *name, int withDay)
{
    jobject t = sub(io, o, name, withDay ? FH "TimeDHM;" : FH "TimeHM;");
    if (withDay) fb(io, t, "Day");
    fb(io, t, "Hour");
    fb(io, t, "Minute");
    (*io->env)->DeleteLocalRef(io->env, t);
}

static int mode_len(int v1) { return v1 ? 2 + 1 + 12 + 2 : 2 + 1 + 48 + 4; }

static void mode(Io *io, jobject o, int v1)
{
    int max = v1 ? 12 : 48, lenPos;
    fs(io, o, "ModeID");
    lenPos = io->pos;
    if (io->unpack) fb(io, o, "ModeNameActualLen");
    else io->pos++;
    fa(io, o, "ModeName", max);
    if (!io->unpack) {
        int l = 0;
        while (l < max && io->b[lenPos + 1 + l]) l++;
        io->b[lenPos] = (unsigned char)l;
        memset(io->b + lenPos + 1 + l, 0, max - l);
    }
    jobject w = sub(io, o, "WaterParam", FH "HeatWaterParam;");
    fb(io, w, "DestTemperature");
    fb(io, w, "isKeepWarm");
    if (!v1) {
        fb(io, w, "isBoil");
        fb(io, w, "PurifyTime");
    } else if (io->unpack) {    /* V1 frames carry neither: leave no stale values behind */
        setb(io->env, w, "isBoil", 0);
        setb(io->env, w, "PurifyTime", 0);
    }
    (*io->env)->DeleteLocalRef(io->env, w);
}

static void work(Io *io, jobject o, int v1)
{
    jobject w, s, e;
    mode(io, o, v1);
    time_(io, o, "TimingTime", 0);
    w = sub(io, o, "CurWaterInfo", FH "WaterInfo;");
    fb(io, w, "CurTemperate");
    fb(io, w, "DestTemperate");
    time_(io, w, "UesedTime", 0);
    s = sub(io, o, "CurStatus", FH "WorkingStatus;");
    fb(io, s, "StatusType");
    fs(io, s, "StatusData");
    e = sub(io, o, "CurEvent", FH "EventContent;");
    fb(io, e, "EventType");
    fs(io, e, "EventData");
    (*io->env)->DeleteLocalRef(io->env, w);
    (*io->env)->DeleteLocalRef(io->env, s);
    (*io->env)->DeleteLocalRef(io->env, e);
}

static jbyteArray finish(JNIEnv *env, unsigned char *b, int n)
{
    unsigned c = crc16(b, n);
    jbyteArray r;
    b[n] = (unsigned char)(c >> 8);
    b[n + 1] = (unsigned char)c;
    r = (*env)->NewByteArray(env, n + 2);
    (*env)->SetByteArrayRegion(env, r, 0, n + 2, (const jbyte *)b);
    return r;
}

static jbyteArray pack(JNIEnv *env, int proto, int cmd, jobject h, int kind, jobject d)
{
    unsigned char b[256];
    Io io = { env, b, 2, 0 };
    b[0] = (unsigned char)proto;
    b[1] = (unsigned char)cmd;
    head(&io, h);
    if (kind == D_REG) {
        jcharArray a = (jcharArray)sub(&io, d, "AppUserName", "[C");
        jchar u[6] = { 0 };
        int k = (*env)->GetArrayLength(env, a);
        (*env)->GetCharArrayRegion(env, a, 0, k < 6 ? k : 6, u);
        for (int i = 0; i < 6; i++) {
            b[io.pos++] = (unsigned char)(u[i] >> 8);
            b[io.pos++] = (unsigned char)u[i];
        }
        fa(&io, d, "CommPassword", 6);
    } else if (kind == D_PWD) {
        fa(&io, d, "OldPassword", 6);
        fa(&io, d, "NewPassword", 6);
    } else if (kind == D_IMM || kind == D_TIM) {
        mode(&io, d, proto == 1);
        if (kind == D_TIM) {
            time_(&io, d, "TimingTime", 0);
            time_(&io, d, "SystemTime", 1);
        }
    }
    return finish(env, b, io.pos);
}

/* copies the received bytes (at most frame_len and the array length); 0 when the CRC is bad */
static int frame(JNIEnv *env, jbyteArray f, jshort len, unsigned char *b)
{
    int n = (*env)->GetArrayLength(env, f);
    if (len < n) n = len;
    if (n > BUF_MAX) n = BUF_MAX;
    if (n < 4) return 0;
    (*env)->GetByteArrayRegion(env, f, 0, n, (jbyte *)b);
    return crc16(b, n - 2) == (unsigned)(b[n - 2] << 8 | b[n - 1]) ? n : 0;
}

static jboolean ext(JNIEnv *env, jbyteArray f, jshort len, int cmd, jobject h, jobject st, int kind, jobject d, int v1)
{
    unsigned char b[BUF_MAX];
    int need = 2 + HEAD_LEN + (st ? 1 : 0) + (kind == D_WORK ? mode_len(v1) + 12 : kind == D_PROD ? 5 : 0) + 2;
    int n = frame(env, f, len, b);
    Io io = { env, b, 2, 1 };
    if (n < need || b[1] != (unsigned char)cmd) {
        if (st) setb(env, st, "status", BAD_STATUS);
        return JNI_FALSE;
    }
    head(&io, h);
    if (st) fb(&io, st, "status");
    if (kind == D_WORK) work(&io, d, v1);
    else if (kind == D_PROD) fa(&io, d, "KettleId", 5);
    return JNI_TRUE;
}

static jboolean idAndIp(JNIEnv *env, jbyteArray f, jshort len, int cmd, jbyteArray id, jbyteArray ip)
{
    unsigned char b[BUF_MAX];
    int n = frame(env, f, len, b);
    Io io = { env, b, 2, 1 };
    if (n < 2 + 5 + 4 + 2 || b[1] != cmd) return JNI_FALSE;
    arr(&io, id, 5);
    arr(&io, ip, 4);
    return JNI_TRUE;
}

J(jbyteArray, PackageCmd_1SearchKettle)(JNIEnv *env, jclass c, jbyteArray seq)
{
    unsigned char b[16] = { 1, 0x02 };
    Io io = { env, b, 2, 0 };
    arr(&io, seq, 5);
    return finish(env, b, io.pos);
}
J(jboolean, ExtractAck_1SearchKettle)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jbyteArray id, jbyteArray ip)
{ return idAndIp(env, f, len, 0x02, id, ip); }
J(jboolean, Report_1SmartConfig_1finish)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jbyteArray id, jbyteArray ip)
{ return idAndIp(env, f, len, 0x01, id, ip); }

J(jbyteArray, PackageCmd_1ReadProductData)(JNIEnv *env, jclass c, jobject h)
{ return pack(env, 1, 0xB1, h, D_NONE, NULL); }
J(jboolean, ExtractAck_1ReadProductData)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jobject h, jobject st, jobject d)
{ return ext(env, f, len, 0xB1, h, st, D_PROD, d, 1); }

J(jbyteArray, PackageCmd_1RegisterConnection)(JNIEnv *env, jclass c, jobject h, jobject d)
{ return pack(env, 1, 0xA0, h, D_REG, d); }
J(jboolean, ExtractAck_1RegisterConnection)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jobject h, jobject st)
{ return ext(env, f, len, 0xA0, h, st, D_NONE, NULL, 1); }

J(jbyteArray, PackageCmd_1ModifyCommPassword)(JNIEnv *env, jclass c, jobject h, jobject d)
{ return pack(env, 1, 0xA1, h, D_PWD, d); }
J(jboolean, ExtractAck_1ModifyCommPassword)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jobject h, jobject st)
{ return ext(env, f, len, 0xA1, h, st, D_NONE, NULL, 1); }

J(jbyteArray, PackageCmd_1HeatWaterTiming)(JNIEnv *env, jclass c, jobject h, jobject d)
{ return pack(env, 1, 0xC1, h, D_TIM, d); }
J(jbyteArray, PackageCmd_1HeatWaterTiming_1New)(JNIEnv *env, jclass c, jobject h, jobject d)
{ return pack(env, 2, 0xC1, h, D_TIM, d); }
J(jbyteArray, PackageCmd_1HeatWaterImmedi)(JNIEnv *env, jclass c, jobject h, jobject d)
{ return pack(env, 1, 0xC0, h, D_IMM, d); }
J(jbyteArray, PackageCmd_1HeatWaterImmedi_1New)(JNIEnv *env, jclass c, jobject h, jobject d)
{ return pack(env, 2, 0xC0, h, D_IMM, d); }
J(jbyteArray, PackageCmd_1AbortNormal)(JNIEnv *env, jclass c, jobject h)
{ return pack(env, 1, 0xD0, h, D_NONE, NULL); }
J(jbyteArray, PackageCmd_1AbortForce)(JNIEnv *env, jclass c, jobject h)
{ return pack(env, 1, 0xD1, h, D_NONE, NULL); }
J(jbyteArray, PackageCmd_1ReadWorkingInfo)(JNIEnv *env, jclass c, jobject h)
{ return pack(env, 1, 0xB0, h, D_NONE, NULL); }

#define ACK(name, cmd, v1) \
    J(jboolean, name)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jobject h, jobject st, jobject d) \
    { return ext(env, f, len, cmd, h, st, D_WORK, d, v1); }
ACK(ExtractAck_1HeatWaterTiming, 0xC1, 1)
ACK(ExtractAck_1HeatWaterTiming_1New, 0xC1, 0)
ACK(ExtractAck_1HeatWaterImmedi, 0xC0, 1)
ACK(ExtractAck_1HeatWaterImmedi_1New, 0xC0, 0)
ACK(ExtractAck_1AbortNormal, 0xD0, 1)
ACK(ExtractAck_1AbortNormal_1New, 0xD0, 0)
ACK(ExtractAck_1AbortForce, 0xD1, 1)
ACK(ExtractAck_1AbortForce_1New, 0xD1, 0)
ACK(ExtractAck_1ReadWorkingInfo, 0xB0, 1)
ACK(ExtractAck_1ReadWorkingInfo_1New, 0xB0, 0)

J(jboolean, Report_1WorkingInfo)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jobject h, jobject d)
{ return ext(env, f, len, 0xF0, h, NULL, D_WORK, d, 1); }
J(jboolean, Report_1WorkingInfo_1New)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jobject h, jobject d)
{ return ext(env, f, len, 0xF0, h, NULL, D_WORK, d, 0); }

static jbyte byteAt(JNIEnv *env, jbyteArray f, jshort len, int i)
{
    jbyte v = 0;
    if (i < len && i < (*env)->GetArrayLength(env, f)) (*env)->GetByteArrayRegion(env, f, i, 1, &v);
    return v;
}
J(jbyte, getProtocolId)(JNIEnv *env, jclass c, jbyteArray f, jshort len) { return byteAt(env, f, len, 0); }
J(jbyte, getCmdCode)(JNIEnv *env, jclass c, jbyteArray f, jshort len) { return byteAt(env, f, len, 1); }

J(jboolean, getCmdheadAndExestatus)(JNIEnv *env, jclass c, jbyteArray f, jshort len, jobject h, jobject st)
{
    switch (byteAt(env, f, len, 1) & 0xFF) {
    case 0xF0: return ext(env, f, len, 0xF0, h, NULL, D_NONE, NULL, 1);
    case 0xA0: case 0xA1: case 0xB0: case 0xB1: case 0xC0: case 0xC1: case 0xD0: case 0xD1:
        return ext(env, f, len, byteAt(env, f, len, 1) & 0xFF, h, st, D_NONE, NULL, 1);
    }
    setb(env, st, "status", BAD_STATUS);
    return JNI_FALSE;
}
