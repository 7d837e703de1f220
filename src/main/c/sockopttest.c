/*
 * libsockopttest: the natives of com.bratefen.comboTCP.socketUtils.NativeSocketOpts (Linux TCP).
 * Calls on a bad descriptor return -1 (getSocketStats: a message without commas).
 */
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <linux/sockios.h>
#include <linux/tcp.h>
#include <linux/inet_diag.h>
#include "com_bratefen_comboTCP_socketUtils_NativeSocketOpts.h"

#define TCP_CA_NAME_MAX 16 /* the kernel's longest congestion control name */

/*
 * kind 1: the FileDescriptor in field "fd" of the socket's channel;
 * kind 0: the one that the socket's SocketImpl (field "impl") gives by getFileDescriptor()
 */
static jint sockFD(JNIEnv *env, jobject sock, jint kind, const char *channelSig)
{
	jclass cls = (*env)->GetObjectClass(env, sock);
	jobject fdo = NULL;
	if (kind == 1) {
		jobject channel = (*env)->CallObjectMethod(env, sock, (*env)->GetMethodID(env, cls, "getChannel", channelSig));
		if (channel != NULL)
			fdo = (*env)->GetObjectField(env, channel,
				(*env)->GetFieldID(env, (*env)->GetObjectClass(env, channel), "fd", "Ljava/io/FileDescriptor;"));
	} else {
		jobject impl = (*env)->GetObjectField(env, sock, (*env)->GetFieldID(env, cls, "impl", "Ljava/net/SocketImpl;"));
		if (impl != NULL)
			fdo = (*env)->CallObjectMethod(env, impl,
				(*env)->GetMethodID(env, (*env)->FindClass(env, "java/net/SocketImpl"), "getFileDescriptor", "()Ljava/io/FileDescriptor;"));
	}
	if ((*env)->ExceptionCheck(env) || fdo == NULL) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return (*env)->GetIntField(env, fdo, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fdo), "fd", "I"));
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getSockFD(JNIEnv *env, jclass cls, jobject sock, jint kind)
{
	return sockFD(env, sock, kind, "()Ljava/nio/channels/SocketChannel;");
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getServerSockFD(JNIEnv *env, jclass cls, jobject srvSock, jint kind)
{
	return sockFD(env, srvSock, kind, "()Ljava/nio/channels/ServerSocketChannel;");
}

static int tcpInfo(jint fd, struct tcp_info *ti)
{
	socklen_t len = sizeof *ti;
	memset(ti, 0, sizeof *ti);
	return getsockopt(fd, IPPROTO_TCP, TCP_INFO, ti, &len);
}

/* total_retrans,unacked,rtt,rttvar,rcv_rtt,snd_cwnd,snd_mss,retrans (rtts in microseconds) */
JNIEXPORT jstring JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getSocketStats(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	char s[160];
	if (tcpInfo(fd, &ti) < 0)
		snprintf(s, sizeof s, "getsockopt TCP_INFO: %s", strerror(errno));
	else
		snprintf(s, sizeof s, "%u,%u,%u,%u,%u,%u,%u,%u", ti.tcpi_total_retrans, ti.tcpi_unacked, ti.tcpi_rtt,
			ti.tcpi_rttvar, ti.tcpi_rcv_rtt, ti.tcpi_snd_cwnd, ti.tcpi_snd_mss, ti.tcpi_retrans);
	return (*env)->NewStringUTF(env, s);
}

/* Linux has no SO_WRITE_QUEUE_BYTES socket option: SIOCOUTQ gives the same count */
JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getWriteQueueBytesIntFromIoctl(JNIEnv *env, jclass cls, jint fd)
{
	int n;
	return ioctl(fd, SIOCOUTQ, &n) < 0 ? -1 : n;
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getWriteQueueBytesInt(JNIEnv *env, jclass cls, jint fd)
{
	return Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getWriteQueueBytesIntFromIoctl(env, cls, fd);
}

/* snd_cwnd minus the segments in flight (unacked - sacked - lost + retrans) */
JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getCongestionWindowInt(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	if (tcpInfo(fd, &ti) < 0)
		return -1;
	return (jint) ti.tcpi_snd_cwnd - (jint) (ti.tcpi_unacked - ti.tcpi_sacked - ti.tcpi_lost + ti.tcpi_retrans);
}

/* sets TCP_CONGESTION; the message names the algorithm now in use, or the error */
static jstring setCongestion(JNIEnv *env, jint fd, jstring algorithm)
{
	char s[256], now[TCP_CA_NAME_MAX] = "";
	socklen_t len = sizeof now;
	const char *name = (*env)->GetStringUTFChars(env, algorithm, NULL);
	if (name == NULL)
		return NULL;
	if (setsockopt(fd, IPPROTO_TCP, TCP_CONGESTION, name, strlen(name)) < 0)
		snprintf(s, sizeof s, "setting TCP_CONGESTION %s failed: %s", name, strerror(errno));
	else {
		getsockopt(fd, IPPROTO_TCP, TCP_CONGESTION, now, &len);
		snprintf(s, sizeof s, "TCP_CONGESTION set to %.*s", (int) len, now);
	}
	(*env)->ReleaseStringUTFChars(env, algorithm, name);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_setSocketCongestionControl(JNIEnv *env, jclass cls, jint fd, jstring algorithm)
{
	return setCongestion(env, fd, algorithm);
}

JNIEXPORT jstring JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_setServerSocketCongestionControl(JNIEnv *env, jclass cls, jint fd, jstring algorithm)
{
	return setCongestion(env, fd, algorithm);
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getSoSndLoWat(JNIEnv *env, jclass cls, jint fd)
{
	int v;
	socklen_t len = sizeof v;
	return getsockopt(fd, SOL_SOCKET, SO_SNDLOWAT, &v, &len) < 0 ? -1 : v;
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_setSoSndLoWat(JNIEnv *env, jclass cls, jint fd, jint value)
{
	return setsockopt(fd, SOL_SOCKET, SO_SNDLOWAT, &value, sizeof value);
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getTcpiSndWnd(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	return tcpInfo(fd, &ti) < 0 ? -1 : (jint) ti.tcpi_snd_wnd;
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getTcpiSndCwnd(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	return tcpInfo(fd, &ti) < 0 ? -1 : (jint) ti.tcpi_snd_cwnd;
}

JNIEXPORT jlong JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getOutSegments(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	return tcpInfo(fd, &ti) < 0 ? -1 : (jlong) ti.tcpi_segs_out;
}

JNIEXPORT jlong JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getBytesAcked(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	return tcpInfo(fd, &ti) < 0 ? -1 : (jlong) ti.tcpi_bytes_acked;
}

/* bytes per second, negative when the sample was application-limited */
JNIEXPORT jlong JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getDeliveryRate(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	if (tcpInfo(fd, &ti) < 0)
		return -1;
	return ti.tcpi_delivery_rate_app_limited ? -(jlong) ti.tcpi_delivery_rate : (jlong) ti.tcpi_delivery_rate;
}

static int isBBR(jint fd)
{
	char name[TCP_CA_NAME_MAX] = "";
	socklen_t len = sizeof name;
	return getsockopt(fd, IPPROTO_TCP, TCP_CONGESTION, name, &len) == 0 && strncmp(name, "bbr", len) == 0;
}

/* BBR's max-filtered bandwidth in bytes per second (TCP_CC_INFO); 0 when the socket is not on bbr */
JNIEXPORT jlong JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getBBRBandwidthEstimation(JNIEnv *env, jclass cls, jint fd)
{
	union tcp_cc_info info;
	socklen_t len = sizeof info;
	if (!isBBR(fd) || getsockopt(fd, IPPROTO_TCP, TCP_CC_INFO, &info, &len) < 0 || len < sizeof info.bbr)
		return 0;
	return ((jlong) info.bbr.bbr_bw_hi << 32) | info.bbr.bbr_bw_lo;
}

/* the latest rate sample of a bbr socket, bytes per second; 0 when app-limited or not bbr */
JNIEXPORT jlong JNICALL Java_com_bratefen_comboTCP_socketUtils_NativeSocketOpts_getNonAppLimitedBBRBandwidthEstimation(JNIEnv *env, jclass cls, jint fd)
{
	struct tcp_info ti;
	if (!isBBR(fd) || tcpInfo(fd, &ti) < 0 || ti.tcpi_delivery_rate_app_limited)
		return 0;
	return (jlong) ti.tcpi_delivery_rate;
}
