/*
 * Stand-in for libffmpeg3.so, the JNI library that com.torsavio.cloud.AVCodec loads with
 * System.loadLibrary("ffmpeg3") and whose code the project lacks. It implements the
 * AVCodec.FFMpeg natives the Java code calls (jniInit, jniCreateSource, jniForceDecoder,
 * jniSetVideoParserEnable, jniGetStreamInfo, jniPutStreamRawData, jniReadPacket,
 * jniReadPacketData, jniDecodePacket, jniReleaseObject) and hands the work on to FFmpeg's
 * libavformat (format probe), libavcodec (parser, decoder) and libswscale (picture output).
 *
 * A source made with an empty url takes raw stream bytes pushed by jniPutStreamRawData. Until
 * the stream is probed the pushes are only queued; jniGetStreamInfo finds the codec (the forced
 * one, or av_probe_input_format3 on the queued bytes) and the picture size (the forced one, or
 * by decoding the queued bytes) and answers {"vstream":{codec,width,height,index,frame_count,
 * base_num,base_den}}, or null while that is not known yet. jniReadPacket then splits the queued
 * bytes into frames with the codec's parser (or takes each push as one frame when the parser is
 * off) and jniDecodePacket decodes a frame into rows of width*4 bytes in the layout an
 * ARGB_8888 Bitmap's copyPixelsFromBuffer reads (FFMpegDecoder.GetBitmap). That is the Skia N32
 * order of the host: B,G,R,A under Robolectric's native graphics on Linux, where this library
 * runs (a device's Skia uses R,G,B,A); OUT_FORMAT names it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/avstring.h>
#include <libavutil/fifo.h>
#include <libavutil/imgutils.h>

#define FN(name) Java_com_torsavio_cloud_AVCodec_00024FFMpeg_##name
/* Bytes kept queued while a stream cannot be probed; older pushes are dropped beyond this. */
#define MAX_UNPROBED_BYTES (8 * 1024 * 1024)
#define OUT_FORMAT AV_PIX_FMT_BGRA

typedef struct Source {
	int min_keep;
	int parser_enable;
	char force_codec[64];
	int force_w, force_h;

	int probed;
	const AVCodec *codec;
	int width, height;

	AVFifo *chunks;				/* AVPacket* of each push, oldest first */
	size_t chunk_bytes;
	AVPacket *in;				/* push being split by the parser */
	int in_off;

	AVCodecContext *dec;
	AVCodecParserContext *parser;
	AVFrame *frame, *next;
	struct SwsContext *sws;
	AVPacket *cur;				/* packet last handed out by jniReadPacket */
	int key_found;
} Source;

static Source *src_of(jlong h) { return (Source *)(intptr_t)h; }

/* Codecs of the raw stream formats libavformat's probe names. */
static enum AVCodecID codec_of_format(const char *name)
{
	static const struct { const char *fmt; enum AVCodecID id; } map[] = {
		{ "mjpeg", AV_CODEC_ID_MJPEG }, { "jpeg_pipe", AV_CODEC_ID_MJPEG }, { "mpjpeg", AV_CODEC_ID_MJPEG },
		{ "h264", AV_CODEC_ID_H264 }, { "m4v", AV_CODEC_ID_MPEG4 }, { "hevc", AV_CODEC_ID_HEVC },
	};
	for (size_t i = 0; i < sizeof(map) / sizeof(map[0]); i++)
		if (av_match_name(map[i].fmt, name))
			return map[i].id;
	return AV_CODEC_ID_NONE;
}

static const AVCodec *find_codec(const char *name)
{
	const AVCodec *c = avcodec_find_decoder_by_name(name);
	if (c)
		return c;
	enum AVCodecID id = codec_of_format(name);
	return id != AV_CODEC_ID_NONE ? avcodec_find_decoder(id) : NULL;
}

static AVCodecContext *open_decoder(const AVCodec *codec)
{
	AVCodecContext *c = avcodec_alloc_context3(codec);
	if (!c)
		return NULL;
	c->thread_count = 1;
	c->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(c, codec, NULL) < 0)
		avcodec_free_context(&c);
	return c;
}

static int is_key(Source *s, AVCodecParserContext *p)
{
	if (s->codec->id == AV_CODEC_ID_MJPEG)
		return 1;
	if (!p)
		return 0;
	return p->key_frame == 1 || (p->key_frame == -1 && p->pict_type == AV_PICTURE_TYPE_I);
}

/* Codec of the queued bytes, by libavformat's probe of their start. */
static const AVCodec *detect_codec(Source *s)
{
	size_t n = s->chunk_bytes > (1 << 20) ? (1 << 20) : s->chunk_bytes;
	uint8_t *buf = av_mallocz(n + AVPROBE_PADDING_SIZE);
	size_t got = 0;
	AVPacket *p;
	const AVCodec *codec = NULL;
	if (!buf)
		return NULL;
	for (size_t i = 0; got < n && av_fifo_peek(s->chunks, &p, 1, i) >= 0; i++) {
		size_t k = (size_t)p->size < n - got ? (size_t)p->size : n - got;
		memcpy(buf + got, p->data, k);
		got += k;
	}
	AVProbeData pd = { .filename = "", .buf = buf, .buf_size = (int)got };
	int score = 0;
	const AVInputFormat *fmt = av_probe_input_format3(&pd, 1, &score);
	if (fmt && score >= AVPROBE_SCORE_EXTENSION / 2) {
		enum AVCodecID id = codec_of_format(fmt->name);
		if (id != AV_CODEC_ID_NONE)
			codec = avcodec_find_decoder(id);
	}
	av_free(buf);
	return codec;
}

/* Picture size of the queued bytes: a throwaway parser and decoder run over a copy of them. */
static int probe_size(Source *s, int *w, int *h)
{
	AVCodecContext *c = open_decoder(s->codec);
	AVCodecParserContext *pp = s->parser_enable ? av_parser_init(s->codec->id) : NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();
	AVPacket *p;
	int ok = 0;
	if (!c || !pkt || !f)
		goto done;
	for (size_t i = 0; !ok && i <= av_fifo_can_read(s->chunks); i++) {
		int last = i == av_fifo_can_read(s->chunks);
		const uint8_t *data = NULL;
		int size = 0, off = 0;
		if (!last) {
			av_fifo_peek(s->chunks, &p, 1, i);
			data = p->data;
			size = p->size;
		} else if (!pp) {
			break;
		}
		do {
			if (pp) {
				uint8_t *out;
				int outsize;
				off += av_parser_parse2(pp, c, &out, &outsize, data ? data + off : NULL, size - off,
					AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
				if (outsize <= 0)
					continue;
				if (av_new_packet(pkt, outsize) < 0)
					goto done;
				memcpy(pkt->data, out, outsize);
			} else {
				if (av_packet_ref(pkt, p) < 0)
					goto done;
				off = size;
			}
			avcodec_send_packet(c, pkt);
			av_packet_unref(pkt);
			while (avcodec_receive_frame(c, f) >= 0) {
				*w = f->width;
				*h = f->height;
				ok = 1;
			}
			if (!ok && c->width > 0 && c->height > 0) {
				*w = c->width;
				*h = c->height;
				ok = 1;
			}
		} while (!ok && off < size);
	}
done:
	av_frame_free(&f);
	av_packet_free(&pkt);
	if (pp)
		av_parser_close(pp);
	avcodec_free_context(&c);
	return ok;
}

static void drop_oldest(Source *s)
{
	AVPacket *p;
	while (s->chunk_bytes > MAX_UNPROBED_BYTES && av_fifo_read(s->chunks, &p, 1) >= 0) {
		s->chunk_bytes -= p->size;
		av_packet_free(&p);
	}
}

static void probe(Source *s)
{
	int w = 0, h = 0;
	if (s->min_keep > 0 && s->chunk_bytes < (size_t)s->min_keep)
		return;
	if (!s->codec)
		s->codec = s->force_codec[0] ? find_codec(s->force_codec) : detect_codec(s);
	if (!s->codec) {
		drop_oldest(s);
		return;
	}
	if (s->force_w > 0 && s->force_h > 0) {
		w = s->force_w;
		h = s->force_h;
	} else if (!probe_size(s, &w, &h)) {
		drop_oldest(s);
		return;
	}
	s->dec = open_decoder(s->codec);
	if (!s->dec)
		return;
	s->parser = s->parser_enable ? av_parser_init(s->codec->id) : NULL;
	s->width = w;
	s->height = h;
	s->probed = 1;
}

JNIEXPORT void JNICALL FN(jniInit)(JNIEnv *env, jobject self)
{
	av_log_set_level(AV_LOG_FATAL);
}

JNIEXPORT jlong JNICALL FN(jniCreateSource)(JNIEnv *env, jobject self, jstring url, jint source)
{
	if (url && (*env)->GetStringUTFLength(env, url) > 0)
		return 0;		/* only pushed live data is used by the callers */
	Source *s = av_mallocz(sizeof(Source));
	if (!s)
		return 0;
	s->min_keep = source;
	s->parser_enable = 1;
	s->chunks = av_fifo_alloc2(16, sizeof(AVPacket *), AV_FIFO_FLAG_AUTO_GROW);
	s->in = av_packet_alloc();
	s->cur = av_packet_alloc();
	s->frame = av_frame_alloc();
	s->next = av_frame_alloc();
	if (!s->chunks || !s->in || !s->cur || !s->frame || !s->next) {
		av_fifo_freep2(&s->chunks);
		av_packet_free(&s->in);
		av_packet_free(&s->cur);
		av_frame_free(&s->frame);
		av_frame_free(&s->next);
		av_free(s);
		return 0;
	}
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL FN(jniForceDecoder)(JNIEnv *env, jobject self, jlong h, jstring codec, jint width, jint height)
{
	Source *s = src_of(h);
	if (!s)
		return;
	s->force_codec[0] = 0;
	if (codec) {
		const char *c = (*env)->GetStringUTFChars(env, codec, NULL);
		if (c) {
			snprintf(s->force_codec, sizeof(s->force_codec), "%s", c);
			(*env)->ReleaseStringUTFChars(env, codec, c);
		}
	}
	s->force_w = width;
	s->force_h = height;
}

JNIEXPORT void JNICALL FN(jniSetVideoParserEnable)(JNIEnv *env, jobject self, jlong h, jboolean enable)
{
	Source *s = src_of(h);
	if (s)
		s->parser_enable = enable ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(jniPutStreamRawData)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint size)
{
	Source *s = src_of(h);
	AVPacket *p;
	if (!s || !data || size <= 0 || size > (*env)->GetArrayLength(env, data))
		return 0;
	p = av_packet_alloc();
	if (!p || av_new_packet(p, size) < 0) {
		av_packet_free(&p);
		return 0;
	}
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)p->data);
	if (av_fifo_write(s->chunks, &p, 1) < 0) {
		av_packet_free(&p);
		return 0;
	}
	s->chunk_bytes += size;
	return size;
}

JNIEXPORT jbyteArray JNICALL FN(jniGetStreamInfo)(JNIEnv *env, jobject self, jlong h)
{
	Source *s = src_of(h);
	char json[512];
	if (!s)
		return NULL;
	if (!s->probed)
		probe(s);
	if (!s->probed)
		return NULL;
	/* A pushed live stream has one stream, no known length and no timestamps of its own. */
	int n = snprintf(json, sizeof(json),
		"{\"vstream\":{\"codec\":\"%s\",\"width\":%d,\"height\":%d,\"index\":0,"
		"\"frame_count\":0,\"base_num\":1,\"base_den\":90000}}",
		avcodec_get_name(s->codec->id), s->width, s->height);
	jbyteArray out = (*env)->NewByteArray(env, n);
	if (out)
		(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)json);
	return out;
}

/* Next frame of the queued bytes into s->cur; 0 when none is complete yet. */
static int next_packet(Source *s, int eof)
{
	AVPacket *p;
	for (;;) {
		if (!s->parser) {
			if (av_fifo_read(s->chunks, &p, 1) < 0)
				return 0;
			s->chunk_bytes -= p->size;
			av_packet_move_ref(s->cur, p);
			av_packet_free(&p);
			s->cur->flags = is_key(s, NULL) ? AV_PKT_FLAG_KEY : 0;
			return 1;
		}
		if (s->in->size == 0) {
			if (av_fifo_read(s->chunks, &p, 1) >= 0) {
				s->chunk_bytes -= p->size;
				av_packet_move_ref(s->in, p);
				av_packet_free(&p);
				s->in_off = 0;
			} else if (!eof) {
				return 0;
			}
		}
		uint8_t *out;
		int outsize;
		int insize = s->in->size - s->in_off;
		s->in_off += av_parser_parse2(s->parser, s->dec, &out, &outsize,
			insize > 0 ? s->in->data + s->in_off : NULL, insize, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (s->in->size > 0 && s->in_off >= s->in->size)
			av_packet_unref(s->in);
		if (outsize > 0) {
			if (av_new_packet(s->cur, outsize) < 0)
				return 0;
			memcpy(s->cur->data, out, outsize);
			s->cur->flags = is_key(s, s->parser) ? AV_PKT_FLAG_KEY : 0;
			return 1;
		}
		if (insize <= 0)
			return 0;
	}
}

JNIEXPORT jlong JNICALL FN(jniReadPacket)(JNIEnv *env, jobject self, jlong h, jint index, jboolean eof, jboolean keyframe)
{
	Source *s = src_of(h);
	if (!s || !s->probed || index > 0)
		return 0;
	for (;;) {
		av_packet_unref(s->cur);
		if (!next_packet(s, eof))
			return 0;
		if (!keyframe || s->key_found || (s->cur->flags & AV_PKT_FLAG_KEY))
			break;
	}
	if (s->cur->flags & AV_PKT_FLAG_KEY)
		s->key_found = 1;
	s->cur->stream_index = 0;
	return (jlong)(intptr_t)s->cur;
}

JNIEXPORT jint JNICALL FN(jniReadPacketData)(JNIEnv *env, jobject self, jlong packet, jlongArray info, jbyteArray out)
{
	AVPacket *p = (AVPacket *)(intptr_t)packet;
	if (!p || p->size <= 0 || !out || (*env)->GetArrayLength(env, out) < p->size)
		return -1;
	if (info && (*env)->GetArrayLength(env, info) >= 6) {
		/* stream index, pts, dts, position, key frame, size */
		jlong v[6] = { p->stream_index, p->pts, p->dts, p->pos, (p->flags & AV_PKT_FLAG_KEY) ? 1 : 0, p->size };
		(*env)->SetLongArrayRegion(env, info, 0, 6, v);
	}
	(*env)->SetByteArrayRegion(env, out, 0, p->size, (const jbyte *)p->data);
	return p->size;
}

JNIEXPORT jint JNICALL FN(jniDecodePacket)(JNIEnv *env, jobject self, jlong h, jlong packet, jintArray param, jbyteArray out)
{
	Source *s = src_of(h);
	AVPacket *p = (AVPacket *)(intptr_t)packet;
	int got = 0;
	if (!s || !s->dec || !p || !out)
		return 0;
	if (avcodec_send_packet(s->dec, p) < 0)
		return 0;
	/* The newest picture is kept: receive_frame empties its frame before it answers EAGAIN. */
	while (avcodec_receive_frame(s->dec, s->next) >= 0) {
		av_frame_unref(s->frame);
		av_frame_move_ref(s->frame, s->next);
		got = 1;
	}
	if (!got)
		return 0;
	AVFrame *f = s->frame;
	int w = f->width, hgt = f->height;
	if (f->format < 0 || w <= 0 || hgt <= 0 || (jlong)w * hgt * 4 > (*env)->GetArrayLength(env, out))
		return 0;
	s->sws = sws_getCachedContext(s->sws, w, hgt, f->format, w, hgt, OUT_FORMAT, SWS_POINT, NULL, NULL, NULL);
	if (!s->sws)
		return 0;
	if (f->color_range == AVCOL_RANGE_JPEG) {
		int *inv, *tbl, srcRange, dstRange, bri, con, sat;
		if (sws_getColorspaceDetails(s->sws, &inv, &srcRange, &tbl, &dstRange, &bri, &con, &sat) >= 0)
			sws_setColorspaceDetails(s->sws, inv, 1, tbl, dstRange, bri, con, sat);
	}
	uint8_t *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	if (!dst)
		return 0;
	uint8_t *planes[4] = { dst, NULL, NULL, NULL };
	int strides[4] = { w * 4, 0, 0, 0 };
	sws_scale(s->sws, (const uint8_t *const *)f->data, f->linesize, 0, hgt, planes, strides);
	(*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
	if (param && (*env)->GetArrayLength(env, param) >= 2) {
		jint wh[2] = { w, hgt };
		(*env)->SetIntArrayRegion(env, param, 0, 2, wh);
	}
	return w * hgt * 4;
}

JNIEXPORT jboolean JNICALL FN(jniReleaseObject)(JNIEnv *env, jobject self, jlong h)
{
	Source *s = src_of(h);
	AVPacket *p;
	if (!s)
		return JNI_FALSE;
	while (av_fifo_read(s->chunks, &p, 1) >= 0)
		av_packet_free(&p);
	av_fifo_freep2(&s->chunks);
	av_packet_free(&s->in);
	av_packet_free(&s->cur);
	av_frame_free(&s->frame);
	av_frame_free(&s->next);
	if (s->parser)
		av_parser_close(s->parser);
	avcodec_free_context(&s->dec);
	sws_freeContext(s->sws);
	av_free(s);
	return JNI_TRUE;
}
