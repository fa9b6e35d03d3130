/*
 * Stand-in for HP's d4Channel native library: this project's own small
 * replacement, not the maker's code.  It implements the native methods of
 * StreamsInterface on this machine.  A network channel is a TCP connection
 * to the printer's address and port; a local channel is the printer's device
 * file (/dev/usb/lp<n> for channel number n).  The service name selects
 * nothing here: a device has one service.  The channel that a
 * StreamsInterface holds is its open file descriptor, kept in the object's
 * thisChannel field (0: none).  The read timeout is one setting for all.
 */
#include <jni.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(name) Java_com_hp_webapp_tablerock_devkit_proxy_StreamsInterface_##name

static int timeout = -1; /* milliseconds that read waits; -1: without limit */

static jfieldID channelField(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "thisChannel", "I");
}

/* Makes fd the held channel, closing the one it replaces; false when fd did not open. */
static jboolean hold(JNIEnv *env, jobject self, int fd)
{
    jfieldID field = channelField(env, self);
    int old = (*env)->GetIntField(env, self, field);

    if (fd < 0)
        return JNI_FALSE;
    if (old != 0)
        close(old);
    (*env)->SetIntField(env, self, field, fd);
    return JNI_TRUE;
}

static jboolean openDevice(JNIEnv *env, jobject self, const char *path, jboolean check)
{
    if (check && (*env)->GetIntField(env, self, channelField(env, self)) != 0)
        return JNI_FALSE;
    return hold(env, self, open(path, O_RDWR | O_NOCTTY));
}

JNIEXPORT jboolean JNICALL FN(openCDot4Channel)(JNIEnv *env, jobject self, jint channel, jstring serviceName)
{
    char path[32];

    snprintf(path, sizeof path, "/dev/usb/lp%d", (int) channel);
    return openDevice(env, self, path, JNI_TRUE);
}

JNIEXPORT jboolean JNICALL FN(openCDot4ChannelName)(JNIEnv *env, jobject self, jstring name,
                                                    jstring serviceName, jboolean check)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    jboolean good = openDevice(env, self, path, check);

    (*env)->ReleaseStringUTFChars(env, name, path);
    return good;
}

JNIEXPORT jboolean JNICALL FN(openCDot4ChannelNetName)(JNIEnv *env, jobject self, jstring name, jint nPort,
                                                       jstring serviceName, jboolean check)
{
    struct addrinfo hints = { 0 }, *found, *a;
    char port[12];
    const char *host;
    int fd = -1;

    if (check && (*env)->GetIntField(env, self, channelField(env, self)) != 0)
        return JNI_FALSE;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", (int) nPort);
    host = (*env)->GetStringUTFChars(env, name, NULL);
    if (getaddrinfo(host, port, &hints, &found) == 0) {
        for (a = found; a != NULL && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(found);
    }
    (*env)->ReleaseStringUTFChars(env, name, host);
    return hold(env, self, fd);
}

JNIEXPORT jboolean JNICALL FN(closeCDot4Channel)(JNIEnv *env, jobject self)
{
    jfieldID field = channelField(env, self);
    int fd = (*env)->GetIntField(env, self, field);

    if (fd == 0)
        return JNI_FALSE;
    (*env)->SetIntField(env, self, field, 0);
    return close(fd) == 0 ? JNI_TRUE : JNI_FALSE;
}

static jboolean writeAll(int fd, const char *bytes, size_t count)
{
    ssize_t n;

    if (fd == 0)
        return JNI_FALSE;
    for (; count > 0; bytes += n, count -= n)
        if ((n = write(fd, bytes, count)) <= 0)
            return JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(writeOneByte)(JNIEnv *env, jobject self, jint outputByte)
{
    char b = (char) outputByte;

    return writeAll((*env)->GetIntField(env, self, channelField(env, self)), &b, 1);
}

JNIEXPORT jboolean JNICALL FN(writeByteArray)(JNIEnv *env, jobject self, jbyteArray outputBuffer)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, outputBuffer, NULL);
    jboolean good = writeAll((*env)->GetIntField(env, self, channelField(env, self)), (const char *) bytes,
                             (*env)->GetArrayLength(env, outputBuffer));

    (*env)->ReleaseByteArrayElements(env, outputBuffer, bytes, JNI_ABORT);
    return good;
}

JNIEXPORT jint JNICALL FN(read)(JNIEnv *env, jobject self, jbyteArray inputBuffer)
{
    struct pollfd p = { (*env)->GetIntField(env, self, channelField(env, self)), POLLIN, 0 };
    jbyte *bytes;
    ssize_t n;
    int ready;

    if (p.fd == 0)
        return -1;
    ready = poll(&p, 1, timeout);
    if (ready <= 0)
        return ready; /* 0: the timeout passed with nothing; -1: error */
    bytes = (*env)->GetByteArrayElements(env, inputBuffer, NULL);
    n = read(p.fd, bytes, (*env)->GetArrayLength(env, inputBuffer));
    (*env)->ReleaseByteArrayElements(env, inputBuffer, bytes, n > 0 ? 0 : JNI_ABORT);
    return n > 0 ? (jint) n : -1;
}

JNIEXPORT jint JNICALL FN(available)(JNIEnv *env, jobject self)
{
    int fd = (*env)->GetIntField(env, self, channelField(env, self)), count;

    return fd != 0 && ioctl(fd, FIONREAD, &count) == 0 ? count : -1;
}

JNIEXPORT void JNICALL FN(setTimeout)(JNIEnv *env, jobject self, jint delay)
{
    timeout = delay;
}
