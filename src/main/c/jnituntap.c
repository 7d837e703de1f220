/*
 * libjnituntap: the natives of com.bratefen.comboTCP.nativeTuntap.Tuntap (Linux /dev/net/tun).
 * The open calls set the Java fields fd and device; reads and writes return the byte count,
 * -11 (EAGAIN) when a non-blocking call finds nothing to do, and throw ErrnoException otherwise.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <net/if.h>
#include <linux/if_tun.h>
#include "com_bratefen_comboTCP_nativeTuntap_Tuntap.h"

static jfieldID fdField, deviceField;

static void throwErrno(JNIEnv *env, const char *call)
{
	char msg[256];
	snprintf(msg, sizeof msg, "%s: %s (errno %d)", call, strerror(errno), errno);
	jclass cls = (*env)->FindClass(env, "com/bratefen/comboTCP/nativeTuntap/exceptions/ErrnoException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

/* the result of a read or write: the count, -11 for EAGAIN, else an ErrnoException */
static jint ioResult(JNIEnv *env, ssize_t n, const char *call)
{
	if (n >= 0)
		return (jint) n;
	if (errno == EAGAIN)
		return -EAGAIN;
	throwErrno(env, call);
	return -1;
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_initLib(JNIEnv *env, jclass cls)
{
	fdField = (*env)->GetFieldID(env, cls, "fd", "I");
	deviceField = (*env)->GetFieldID(env, cls, "device", "Ljava/lang/String;");
	return (fdField == NULL || deviceField == NULL) ? -1 : 0;
}

static jint openDevice(JNIEnv *env, jobject self, jstring device, short flags)
{
	struct ifreq ifr;
	memset(&ifr, 0, sizeof ifr);
	ifr.ifr_flags = flags;
	if (device != NULL) {
		const char *name = (*env)->GetStringUTFChars(env, device, NULL);
		if (name == NULL)
			return -1;
		strncpy(ifr.ifr_name, name, IFNAMSIZ - 1);
		(*env)->ReleaseStringUTFChars(env, device, name);
	}
	int fd = open("/dev/net/tun", O_RDWR);
	if (fd < 0) {
		throwErrno(env, "open /dev/net/tun");
		return -1;
	}
	if (ioctl(fd, TUNSETIFF, &ifr) < 0) {
		throwErrno(env, "ioctl TUNSETIFF");
		close(fd);
		return -1;
	}
	(*env)->SetIntField(env, self, fdField, fd);
	(*env)->SetObjectField(env, self, deviceField, (*env)->NewStringUTF(env, ifr.ifr_name));
	return fd;
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_openTunDevice(JNIEnv *env, jobject self, jstring device)
{
	return openDevice(env, self, device, IFF_TUN | IFF_NO_PI);
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_openTun(JNIEnv *env, jobject self)
{
	return openDevice(env, self, NULL, IFF_TUN | IFF_NO_PI);
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_openTapDevice(JNIEnv *env, jobject self, jstring device)
{
	return openDevice(env, self, device, IFF_TAP | IFF_NO_PI);
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_openTap(JNIEnv *env, jobject self)
{
	return openDevice(env, self, NULL, IFF_TAP | IFF_NO_PI);
}

JNIEXPORT void JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_close(JNIEnv *env, jobject self)
{
	jint fd = (*env)->GetIntField(env, self, fdField);
	if (fd >= 0)
		close(fd);
	(*env)->SetIntField(env, self, fdField, -1);
}

/* a direct buffer's address from offset 0; len is kept within its capacity */
static void *directAddress(JNIEnv *env, jobject buffer, jint *len)
{
	void *addr = (*env)->GetDirectBufferAddress(env, buffer);
	jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
	if (addr == NULL) {
		errno = EINVAL;
		throwErrno(env, "not a direct ByteBuffer");
	} else if (*len > cap)
		*len = (jint) cap;
	return addr;
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_writeByteBuffer(JNIEnv *env, jobject self, jint fd, jobject buffer, jint len)
{
	void *addr = directAddress(env, buffer, &len);
	return addr == NULL ? -1 : ioResult(env, write(fd, addr, len), "write");
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_writeByteArray(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint len)
{
	jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (data == NULL)
		return -1;
	jsize size = (*env)->GetArrayLength(env, buffer);
	ssize_t n = write(fd, data, len < size ? len : size);
	int err = errno;
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	errno = err;
	return ioResult(env, n, "write");
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_writeByteArrayCritical(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint len)
{
	jsize size = (*env)->GetArrayLength(env, buffer);
	jbyte *data = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	if (data == NULL)
		return -1;
	ssize_t n = write(fd, data, len < size ? len : size);
	int err = errno;
	(*env)->ReleasePrimitiveArrayCritical(env, buffer, data, JNI_ABORT);
	errno = err;
	return ioResult(env, n, "write");
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_readByteArrayNonBlocking(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint capacity)
{
	jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (data == NULL)
		return -1;
	jsize size = (*env)->GetArrayLength(env, buffer);
	ssize_t n = read(fd, data, capacity < size ? capacity : size);
	int err = errno;
	(*env)->ReleaseByteArrayElements(env, buffer, data, n > 0 ? 0 : JNI_ABORT);
	errno = err;
	return ioResult(env, n, "read");
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_readByteArrayCriticalNonBlocking(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint capacity)
{
	jsize size = (*env)->GetArrayLength(env, buffer);
	jbyte *data = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	if (data == NULL)
		return -1;
	ssize_t n = read(fd, data, capacity < size ? capacity : size);
	int err = errno;
	(*env)->ReleasePrimitiveArrayCritical(env, buffer, data, n > 0 ? 0 : JNI_ABORT);
	errno = err;
	return ioResult(env, n, "read");
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_readByteBufferNonBlocking(JNIEnv *env, jobject self, jint fd, jobject buffer, jint capacity)
{
	void *addr = directAddress(env, buffer, &capacity);
	return addr == NULL ? -1 : ioResult(env, read(fd, addr, capacity), "read");
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_readByteBuffer(JNIEnv *env, jobject self, jint fd, jobject buffer, jint capacity)
{
	return Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_readByteBufferNonBlocking(env, self, fd, buffer, capacity);
}

JNIEXPORT jboolean JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_isDataReady(JNIEnv *env, jobject self, jint fd, jint wait)
{
	struct pollfd pfd = { .fd = fd, .events = POLLIN };
	return poll(&pfd, 1, wait) > 0 && (pfd.revents & POLLIN) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_bratefen_comboTCP_nativeTuntap_Tuntap_setNonBlocking(JNIEnv *env, jobject self, jboolean nonBlocking)
{
	jint fd = (*env)->GetIntField(env, self, fdField);
	int flags = fcntl(fd, F_GETFL);
	if (flags < 0 || fcntl(fd, F_SETFL, nonBlocking ? flags | O_NONBLOCK : flags & ~O_NONBLOCK) < 0) {
		throwErrno(env, "fcntl O_NONBLOCK");
		return -1;
	}
	return 0;
}
