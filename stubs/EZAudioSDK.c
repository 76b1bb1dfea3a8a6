/*
 * Replacement of the native codec library libEZAudioSDK.so that AudioCodec loads; it is not the
 * real library. It implements AudioCodec's natives over Debian's libraries: libavcodec (G.711,
 * G.722, G.726, MPEG audio layer II, AAC, G.723.1, Opus through libopus), libswresample (decoded
 * audio to the port's rate), bcg729 (G.729), speexdsp (AGC, noise suppression, echo cancelling)
 * and rubberband (pitch shifting).
 *
 * A port is a slot of a table with one mutex: the caller's thread decodes while the record thread
 * encodes on the same port. Decoded PCM waits in a queue and leaves through DecodeAudioData's
 * output; captured PCM is processed in 10 ms frames and queued until the encoder has a whole
 * frame. Codec types are AudioCodecParam.AudioEncodeType's; fixed frames follow AudioCodec's
 * *_ENC_SIZE / *_DEC_SIZE table.
 *
 * Stand-ins where no served package does the work:
 * - G.722 runs at 64 kbit/s, the served codec's rate, whatever bit rate is set.
 * - G.723.1 is encoded at 6300 bit/s, the served encoder's only rate (its decoder reads both).
 *   Its frames travel in AudioCodec's 40-byte units (G723_ENC_SIZE): each frame at the start of
 *   one, zeros after it, so that each unit decodes to one 480-byte frame.
 * - AAC-LD (10) has no encoder in any served package: it is encoded as AAC-LC in ADTS frames.
 *
 * How the levels map:
 * - SetVolume(n): decoded PCM is scaled to n percent (100 leaves it as decoded).
 * - OpenAGC(mode, level): mode 0 closes; the target is level dB below full scale (8000 when
 *   level is not in 1..90).
 * - FastDenoiseMode: noise suppressed by 25 dB; ANR level L (0-9): by 15 + 3 * L dB.
 * - AEC level L (0-3): residual echo suppressed by 20 * L dB (0: the echo canceller alone).
 * - AEC reference delay refLen (0-2): the far-end reference starts that many 10 ms frames late.
 * - OpenPitchShifer(enable, level, mode): level semitones; mode 1 play, 2 record, 3 both.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>
#include <bcg729/decoder.h>
#include <bcg729/encoder.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>
#include <rubberband/rubberband-c.h>

#define MAX_PORTS 64
#define ERR_FAIL (-2147483648)
#define ERR_STATE (-2147483644)
#define ERR_PARAM (-2147483645)
#define ERR_CODEC (-2147483643)
#define VERSION 0x01000000
#define G723_UNIT 40

typedef struct { unsigned char *d; int n, cap; } Buf;

typedef struct {
	int used;
	int bitrate, rate, volume;
	int dtype, etype, eframe, enc_used;
	AVCodecContext *dctx, *ectx;
	AVCodecParserContext *parser;
	struct SwrContext *swr;
	bcg729DecoderChannelContextStruct *g729d;
	bcg729EncoderChannelContextStruct *g729e;
	Buf din, dout, cin, ein, eout, far;
	int agc, agc_level, denoise;
	int aectype, aec_sw, aec_level, anr_sw, anr_level, reflen;
	int bands[6];
	SpeexPreprocessState *pre;
	SpeexEchoState *echo;
	int pitch_play, pitch_rec, pitch_level;
	RubberBandState rb_play, rb_rec;
	int write;
	char dir[1024];
	FILE *fdec, *fenc;
} Port;

static Port ports[MAX_PORTS];
static pthread_mutex_t locks[MAX_PORTS];
/* taken before a port's lock, never after it */
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static int locks_ready;

static void buf_add(Buf *b, const void *d, int n)
{
	if (b->n + n > b->cap) {
		b->cap = (b->n + n) * 2;
		b->d = realloc(b->d, b->cap);
	}
	if (d)
		memcpy(b->d + b->n, d, n);
	else
		memset(b->d + b->n, 0, n);
	b->n += n;
}

static void buf_take(Buf *b, void *d, int n)
{
	if (d)
		memcpy(d, b->d, n);
	b->n -= n;
	memmove(b->d, b->d + n, b->n);
}

static void buf_free(Buf *b)
{
	free(b->d);
	memset(b, 0, sizeof(*b));
}

static int16_t clip16(double v)
{
	return v > 32767 ? 32767 : v < -32768 ? -32768 : (int16_t)lrint(v);
}

/* Locks and returns the port, or NULL when it is not one that GetPort gave. */
static Port *port_get(int n)
{
	if (n < 0 || n >= MAX_PORTS)
		return NULL;
	pthread_mutex_lock(&locks[n]);
	if (!ports[n].used) {
		pthread_mutex_unlock(&locks[n]);
		return NULL;
	}
	return &ports[n];
}

static void port_put(Port *p)
{
	pthread_mutex_unlock(&locks[p - ports]);
}

static void dump(Port *p, FILE **f, const char *name, const void *d, int n)
{
	if (!p->write)
		return;
	if (!*f) {
		char path[1100];
		snprintf(path, sizeof(path), "%s%s", p->dir, name);
		*f = fopen(path, "ab");
	}
	if (*f) {
		fwrite(d, 1, n, *f);
		fflush(*f);
	}
}

static void close_dumps(Port *p)
{
	if (p->fdec)
		fclose(p->fdec);
	if (p->fenc)
		fclose(p->fenc);
	p->fdec = p->fenc = NULL;
}

/* Shifts n samples through a rubberband state, created on first use, and appends what it has. */
static void pitch_run(Port *p, RubberBandState *rb, const int16_t *in, int n, Buf *out)
{
	float fin[n > 0 ? n : 1];
	const float *pin[1] = { fin };
	int i, avail;
	if (!*rb) {
		*rb = rubberband_new(p->rate, 1, RubberBandOptionProcessRealTime, 1.0,
				     pow(2.0, p->pitch_level / 12.0));
		rubberband_set_max_process_size(*rb, 8192);
	}
	for (i = 0; i < n; i++)
		fin[i] = in[i] / 32768.0f;
	rubberband_process(*rb, pin, n, 0);
	while ((avail = rubberband_available(*rb)) > 0) {
		float fout[avail];
		int16_t s[avail];
		float *pout[1] = { fout };
		int got = rubberband_retrieve(*rb, pout, avail);
		for (i = 0; i < got; i++)
			s[i] = clip16(fout[i] * 32768.0);
		buf_add(out, s, got * 2);
	}
}

static void pitch_stop(Port *p)
{
	if (p->rb_play)
		rubberband_delete(p->rb_play);
	if (p->rb_rec)
		rubberband_delete(p->rb_rec);
	p->rb_play = p->rb_rec = NULL;
}

/* Decoded PCM: pitch, volume, dump, echo reference, then the output queue. */
static void decoded(Port *p, int16_t *s, int n)
{
	Buf shifted = { 0 };
	int i;
	if (p->pitch_play) {
		pitch_run(p, &p->rb_play, s, n, &shifted);
		s = (int16_t *)shifted.d;
		n = shifted.n / 2;
	}
	if (p->volume != 100)
		for (i = 0; i < n; i++)
			s[i] = clip16(s[i] * p->volume / 100.0);
	dump(p, &p->fdec, "AudioEngine_decode.data", s, n * 2);
	if (p->aectype == 2 && p->aec_sw && p->etype >= 0)
		buf_add(&p->far, s, n * 2);
	buf_add(&p->dout, s, n * 2);
	buf_free(&shifted);
}

/* A decoded frame to 16-bit mono PCM at the port's rate (the Opus decoder gives 48 kHz). */
static int decoded_frame(Port *p, const AVFrame *f)
{
	AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
	int n;
	if (!p->swr && (swr_alloc_set_opts2(&p->swr, &mono, AV_SAMPLE_FMT_S16, p->rate,
					    (AVChannelLayout *)&f->ch_layout,
					    f->format, f->sample_rate, 0, NULL) < 0 || swr_init(p->swr) < 0))
		return AVERROR(EINVAL);
	n = swr_get_out_samples(p->swr, f->nb_samples);
	{
		int16_t s[n > 0 ? n : 1];
		uint8_t *out = (uint8_t *)s;
		n = swr_convert(p->swr, &out, n, (const uint8_t **)f->extended_data, f->nb_samples);
		if (n > 0)
			decoded(p, s, n);
	}
	return n;
}

static int decode_packet(Port *p, const unsigned char *d, int n)
{
	AVPacket *pkt;
	AVFrame *f;
	int ret;
	if (p->g729d) {
		for (; n >= 10; d += 10, n -= 10) {
			int16_t s[80];
			bcg729Decoder(p->g729d, d, 10, 0, 0, 0, s);
			decoded(p, s, 80);
		}
		return 0;
	}
	pkt = av_packet_alloc();
	f = av_frame_alloc();
	pkt->data = (uint8_t *)d;
	pkt->size = n;
	ret = avcodec_send_packet(p->dctx, pkt);
	while (ret >= 0 && (ret = avcodec_receive_frame(p->dctx, f)) >= 0)
		ret = decoded_frame(p, f);
	av_frame_free(&f);
	av_packet_free(&pkt);
	return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

static void close_decoder(Port *p)
{
	avcodec_free_context(&p->dctx);
	swr_free(&p->swr);
	if (p->parser)
		av_parser_close(p->parser);
	p->parser = NULL;
	if (p->g729d)
		closeBcg729DecoderChannel(p->g729d);
	p->g729d = NULL;
	buf_free(&p->din);
	buf_free(&p->dout);
	p->dtype = -1;
}

static void close_encoder(Port *p)
{
	avcodec_free_context(&p->ectx);
	if (p->g729e)
		closeBcg729EncoderChannel(p->g729e);
	p->g729e = NULL;
	buf_free(&p->cin);
	buf_free(&p->ein);
	buf_free(&p->eout);
	buf_free(&p->far);
	p->etype = -1;
}

/* Opens the libavcodec codec of a type (not 0, nor 8, which bcg729 takes) at the port's rates. */
static AVCodecContext *open_codec(Port *p, int type, int encoder)
{
	static const char *names[] = { NULL, "pcm_alaw", "pcm_mulaw", "g722", "g726", "mp2", "aac",
				       "g723_1", NULL, "libopus", "aac" };
	const AVCodec *c = encoder ? avcodec_find_encoder_by_name(names[type])
				   : avcodec_find_decoder_by_name(names[type]);
	AVCodecContext *ctx;
	if (!c || !(ctx = avcodec_alloc_context3(c)))
		return NULL;
	ctx->sample_rate = p->rate;
	av_channel_layout_default(&ctx->ch_layout, 1);
	ctx->bit_rate = type == 3 ? 64000 : type == 7 ? 6300 : p->bitrate;
	ctx->bits_per_coded_sample = type == 3 ? 8 : type == 4 ? p->bitrate / p->rate : 0;
	if (encoder) {
		ctx->sample_fmt = c->sample_fmts ? c->sample_fmts[0] : AV_SAMPLE_FMT_S16;
		if (type == 3)
			ctx->frame_size = 160;
	}
	if (avcodec_open2(ctx, c, NULL) < 0)
		avcodec_free_context(&ctx);
	return ctx;
}

static int open_decoder(Port *p, int type)
{
	close_decoder(p);
	if (type < 0 || type > 10)
		return ERR_PARAM;
	if (type == 8) {
		p->g729d = initBcg729DecoderChannel();
	} else if (type != 0) {
		if (!(p->dctx = open_codec(p, type, 0)))
			return ERR_CODEC;
		if (type == 5 || type == 6 || type == 10)
			p->parser = av_parser_init(p->dctx->codec_id);
	}
	p->dtype = type;
	return 0;
}

static int open_encoder(Port *p, int type)
{
	/* samples in a frame of the types whose codec takes any number: AudioCodec's sizes */
	static const int frames[] = { 0, 160, 160, 160, 320 };
	close_encoder(p);
	if (type < 0 || type > 10)
		return ERR_PARAM;
	if (type == 8) {
		p->g729e = initBcg729EncoderChannel(0);
		p->eframe = 80;
	} else if (type != 0) {
		if (!(p->ectx = open_codec(p, type, 1)))
			return ERR_CODEC;
		if (type == 4)
			p->ectx->frame_size = frames[type];
		p->eframe = p->ectx->frame_size ? p->ectx->frame_size : frames[type];
	}
	p->etype = type;
	p->enc_used = 0;
	return 0;
}

static void adts_header(Port *p, unsigned char *h, int len)
{
	static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
				     16000, 12000, 11025, 8000, 7350 };
	int sfi = 0;
	while (sfi < 12 && rates[sfi] != p->rate)
		sfi++;
	h[0] = 0xFF;
	h[1] = 0xF1;
	h[2] = (1 << 6) | (sfi << 2);
	h[3] = (1 << 6) | (len >> 11);
	h[4] = (len >> 3) & 0xFF;
	h[5] = ((len & 7) << 5) | 0x1F;
	h[6] = 0xFC;
}

/* Encodes one frame of eframe samples from the queue's head into eout. */
static int encode_frame(Port *p, const int16_t *s)
{
	AVFrame *f;
	AVPacket *pkt;
	int i, ret;
	if (p->g729e) {
		unsigned char out[10];
		uint8_t len = 0;
		bcg729Encoder(p->g729e, s, out, &len);
		buf_add(&p->eout, out, len);
		return 0;
	}
	f = av_frame_alloc();
	pkt = av_packet_alloc();
	f->nb_samples = p->eframe;
	f->format = p->ectx->sample_fmt;
	av_channel_layout_copy(&f->ch_layout, &p->ectx->ch_layout);
	ret = av_frame_get_buffer(f, 0);
	if (ret >= 0) {
		if (f->format == AV_SAMPLE_FMT_FLT || f->format == AV_SAMPLE_FMT_FLTP)
			for (i = 0; i < p->eframe; i++)
				((float *)f->data[0])[i] = s[i] / 32768.0f;
		else
			memcpy(f->data[0], s, p->eframe * 2);
		ret = avcodec_send_frame(p->ectx, f);
	}
	while (ret >= 0 && (ret = avcodec_receive_packet(p->ectx, pkt)) >= 0) {
		if (p->etype == 6 || p->etype == 10) {
			unsigned char h[7];
			adts_header(p, h, pkt->size + 7);
			buf_add(&p->eout, h, 7);
		}
		buf_add(&p->eout, pkt->data, pkt->size);
		if (p->etype == 7)
			buf_add(&p->eout, NULL, G723_UNIT - pkt->size);
		av_packet_unref(pkt);
	}
	av_packet_free(&pkt);
	av_frame_free(&f);
	return ret == AVERROR(EAGAIN) ? 0 : ret;
}

static void config_pre(Port *p, SpeexEchoState *echo)
{
	int on = p->agc != 0, ns = -15, es = -20 * p->aec_level, esa = es / 2;
	float level = p->agc_level > 0 && p->agc_level <= 90
		? 32767 * pow(10, -p->agc_level / 20.0) : 8000;
	speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_AGC, &on);
	speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_AGC_LEVEL, &level);
	on = p->denoise || p->anr_sw;
	if (p->anr_sw)
		ns = -(15 + 3 * p->anr_level);
	if (p->denoise && ns > -25)
		ns = -25;
	speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_DENOISE, &on);
	speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &ns);
	speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, echo);
	if (echo) {
		speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_ECHO_SUPPRESS, &es);
		speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_ECHO_SUPPRESS_ACTIVE, &esa);
	}
}

/* Captured PCM, one 10 ms frame: echo cancelling, AGC and noise suppression, pitch, queue. */
static void capture_frame(Port *p, int16_t *s, int n)
{
	int aec = p->aectype == 2 && p->aec_sw;
	SpeexEchoState *residual = NULL;
	if (aec) {
		int16_t ref[n], out[n];
		Buf delayed = { 0 };
		if (!p->echo) {
			p->echo = speex_echo_state_init(n, n * 10);
			speex_echo_ctl(p->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &p->rate);
			buf_add(&delayed, NULL, p->reflen * n * 2);
			buf_add(&delayed, p->far.d, p->far.n);
			buf_free(&p->far);
			p->far = delayed;
		}
		if (p->far.n >= n * 2)
			buf_take(&p->far, ref, n * 2);
		else
			memset(ref, 0, sizeof(ref));
		speex_echo_cancellation(p->echo, s, ref, out);
		memcpy(s, out, sizeof(out));
		if (p->aec_level > 0)
			residual = p->echo;
	}
	if (p->agc || p->denoise || p->anr_sw || residual) {
		if (!p->pre)
			p->pre = speex_preprocess_state_init(n, p->rate);
		config_pre(p, residual);
		speex_preprocess_run(p->pre, s);
	}
	if (p->pitch_rec) {
		int before = p->ein.n;
		pitch_run(p, &p->rb_rec, s, n, &p->ein);
		dump(p, &p->fenc, "AudioEngine_encode.data", p->ein.d + before, p->ein.n - before);
	} else {
		buf_add(&p->ein, s, n * 2);
		dump(p, &p->fenc, "AudioEngine_encode.data", s, n * 2);
	}
}

static void free_port(Port *p)
{
	close_decoder(p);
	close_encoder(p);
	close_dumps(p);
	pitch_stop(p);
	if (p->pre)
		speex_preprocess_state_destroy(p->pre);
	if (p->echo)
		speex_echo_state_destroy(p->echo);
	p->pre = NULL;
	p->echo = NULL;
	p->used = 0;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_GetPort(JNIEnv *env, jobject obj)
{
	int i, found = 0;
	pthread_mutex_lock(&table_lock);
	for (i = 0; !locks_ready && i < MAX_PORTS; i++)
		pthread_mutex_init(&locks[i], NULL);
	locks_ready = 1;
	for (i = 0; !found && i < MAX_PORTS; i++) {
		Port *p = &ports[i];
		pthread_mutex_lock(&locks[i]);
		if (!p->used) {
			found = 1;
			memset(p, 0, sizeof(*p));
			p->used = 1;
			p->rate = 8000;
			p->bitrate = 64000;
			p->volume = 100;
			p->dtype = p->etype = -1;
			p->aec_sw = 1;
			strcpy(p->dir, "/sdcard/");
		}
		pthread_mutex_unlock(&locks[i]);
	}
	pthread_mutex_unlock(&table_lock);
	return found ? i - 1 : ERR_FAIL;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_FreePort(JNIEnv *env, jobject obj, jint n)
{
	Port *p = port_get(n);
	if (!p)
		return ERR_STATE;
	free_port(p);
	port_put(p);
	return 0;
}

static int get_int(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_SetAudioParam(JNIEnv *env, jobject obj,
									jint n, jobject param)
{
	Port *p;
	if (!param)
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	/* the codec type comes with each Open call; nBitWidth and nChannel can only be 16-bit mono */
	p->bitrate = get_int(env, param, "nBitRate");
	p->rate = get_int(env, param, "nSampleRate");
	if (get_int(env, param, "nVolume") != 0)
		p->volume = get_int(env, param, "nVolume");
	port_put(p);
	return 0;
}

/* Runs an open function on a port under its lock. */
static int on_port(jint n, int (*open)(Port *, int), int type)
{
	Port *p = port_get(n);
	int ret;
	if (!p)
		return ERR_STATE;
	ret = open(p, type);
	port_put(p);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_OpenAudioDecoder(JNIEnv *env, jobject obj,
									   jint n, jint type)
{
	return on_port(n, open_decoder, type);
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_OpenAudioEncoder(JNIEnv *env, jobject obj,
									   jint n, jint type)
{
	return on_port(n, open_encoder, type);
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_DecodeAudioData(JNIEnv *env, jobject obj,
	jint n, jbyteArray in, jint len, jbyteArray out)
{
	Port *p;
	unsigned char *d;
	int ret = 0, outlen;
	if (!in || !out || len < 0 || len > (*env)->GetArrayLength(env, in))
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	if (p->dtype < 0) {
		port_put(p);
		return ERR_STATE;
	}
	d = calloc(1, len + AV_INPUT_BUFFER_PADDING_SIZE);
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)d);
	if (p->dtype == 0) {
		decoded(p, (int16_t *)d, len / 2);
	} else if (p->dtype == 7) {
		/* G.723.1: one frame at the start of each 40-byte unit; the low two bits of its first
		 * byte give its size */
		static const int sizes[] = { 24, 20, 4, 1 };
		buf_add(&p->din, d, len);
		while (ret >= 0 && p->din.n >= G723_UNIT) {
			unsigned char unit[G723_UNIT + AV_INPUT_BUFFER_PADDING_SIZE] = { 0 };
			buf_take(&p->din, unit, G723_UNIT);
			ret = decode_packet(p, unit, sizes[unit[0] & 3]);
		}
	} else if (p->parser) {
		unsigned char *s = d;
		int left = len;
		while (ret >= 0 && left > 0) {
			uint8_t *pd;
			int ps, used = av_parser_parse2(p->parser, p->dctx, &pd, &ps, s, left,
							AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
			s += used;
			left -= used;
			if (ps > 0)
				ret = decode_packet(p, pd, ps);
		}
	} else {
		ret = decode_packet(p, d, len);
	}
	free(d);
	if (ret < 0) {
		port_put(p);
		return ERR_CODEC;
	}
	outlen = (*env)->GetArrayLength(env, out);
	if (outlen > p->dout.n)
		outlen = p->dout.n;
	(*env)->SetByteArrayRegion(env, out, 0, outlen, (jbyte *)p->dout.d);
	buf_take(&p->dout, NULL, outlen);
	port_put(p);
	return outlen;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_PreAudioData(JNIEnv *env, jobject obj,
								       jint n, jbyteArray pcm, jint len)
{
	Port *p;
	int fr;
	if (!pcm || len < 0 || len > (*env)->GetArrayLength(env, pcm))
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	fr = p->rate / 100;
	buf_add(&p->cin, NULL, len);
	(*env)->GetByteArrayRegion(env, pcm, 0, len, (jbyte *)p->cin.d + p->cin.n - len);
	while (p->cin.n >= fr * 2) {
		int16_t s[fr];
		buf_take(&p->cin, s, fr * 2);
		capture_frame(p, s, fr);
	}
	port_put(p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_EncodeAudioData(JNIEnv *env, jobject obj,
									  jint n, jbyteArray out)
{
	Port *p;
	int outlen, ret = 0;
	if (!out)
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	if (p->etype < 0) {
		port_put(p);
		return ERR_STATE;
	}
	p->enc_used = 0;
	if (p->etype == 0) {
		p->enc_used = p->ein.n;
		buf_add(&p->eout, p->ein.d, p->ein.n);
		buf_take(&p->ein, NULL, p->ein.n);
	}
	while (ret >= 0 && p->etype != 0 && p->ein.n >= p->eframe * 2) {
		int16_t s[p->eframe];
		buf_take(&p->ein, s, p->eframe * 2);
		p->enc_used += p->eframe * 2;
		ret = encode_frame(p, s);
	}
	outlen = (*env)->GetArrayLength(env, out);
	if (outlen > p->eout.n)
		outlen = p->eout.n;
	(*env)->SetByteArrayRegion(env, out, 0, outlen, (jbyte *)p->eout.d);
	buf_take(&p->eout, NULL, outlen);
	port_put(p);
	return ret < 0 ? ERR_CODEC : outlen;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_GetEncUsedPCMLen(JNIEnv *env, jobject obj, jint n)
{
	Port *p = port_get(n);
	int used;
	if (!p)
		return ERR_STATE;
	used = p->enc_used;
	port_put(p);
	return used;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_SetVolume(JNIEnv *env, jobject obj, jint n, jint v)
{
	Port *p;
	if (v < 0)
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	p->volume = v;
	port_put(p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_OpenAGC(JNIEnv *env, jobject obj, jint n,
								  jint mode, jint level)
{
	Port *p = port_get(n);
	if (!p)
		return ERR_STATE;
	p->agc = mode;
	p->agc_level = level;
	port_put(p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_FastDenoiseMode(JNIEnv *env, jobject obj,
									  jint n, jboolean on)
{
	Port *p = port_get(n);
	if (!p)
		return ERR_STATE;
	p->denoise = on;
	port_put(p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_SetAecConfig(JNIEnv *env, jobject obj, jint n,
	jint aec_sw, jint aec_level, jint anr_sw, jint anr_level, jint reflen)
{
	Port *p;
	if (aec_level < 0 || aec_level > 3 || anr_level < 0 || anr_level > 9 || reflen < 0 || reflen > 2)
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	p->aec_sw = aec_sw;
	p->aec_level = aec_level;
	p->anr_sw = anr_sw;
	p->anr_level = anr_level;
	p->reflen = reflen;
	if (p->echo)
		speex_echo_state_destroy(p->echo);
	p->echo = NULL;
	port_put(p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_GetAecConfig(JNIEnv *env, jobject obj, jint n,
									jint type)
{
	Port *p = port_get(n);
	int v;
	if (!p)
		return ERR_STATE;
	switch (type) {
	case 1: v = p->aec_sw; break;
	case 2: v = p->aec_level; break;
	case 3: v = p->anr_sw; break;
	case 4: v = p->anr_level; break;
	case 5: v = p->reflen; break;
	case 6: v = VERSION; break;
	default: v = ERR_PARAM;
	}
	port_put(p);
	return v;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_SetAECType(JNIEnv *env, jobject obj, jint n,
								     jint type)
{
	Port *p = port_get(n);
	if (!p)
		return ERR_STATE;
	p->aectype = type;
	port_put(p);
	return 0;
}

static const char *band_names[] = { "D_LFREQ", "D_HFREQ", "P_LFREQ", "P_HFREQ", "S_LFREQ", "S_HFREQ" };

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_SetAecParam(JNIEnv *env, jobject obj, jint n,
								      jobject param)
{
	Port *p;
	int i;
	if (!param)
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	for (i = 0; i < 6; i++)
		p->bands[i] = get_int(env, param, band_names[i]);
	port_put(p);
	return 0;
}

JNIEXPORT jobject JNICALL Java_com_velsarix_audio_AudioCodec_GetAecParam(JNIEnv *env, jobject obj, jint n)
{
	jclass cls = (*env)->FindClass(env, "com/velsarix/audio/AudioEngineParam");
	jobject o;
	Port *p;
	int i;
	if (!cls)
		return NULL;
	o = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (!o || !(p = port_get(n)))
		return o;
	for (i = 0; i < 6; i++)
		(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, band_names[i], "I"), p->bands[i]);
	port_put(p);
	return o;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_OpenPitchShifer(JNIEnv *env, jobject obj, jint n,
	jboolean enable, jint level, jint mode)
{
	Port *p;
	if (enable && (mode < 1 || mode > 3))
		return ERR_PARAM;
	if (!(p = port_get(n)))
		return ERR_STATE;
	pitch_stop(p);
	p->pitch_level = level;
	p->pitch_play = enable && mode != 2;
	p->pitch_rec = enable && mode != 1;
	port_put(p);
	return 0;
}

static int set_write(JNIEnv *env, jint n, jboolean on, jstring dir)
{
	Port *p = port_get(n);
	if (!p)
		return ERR_STATE;
	close_dumps(p);
	if (dir) {
		const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
		snprintf(p->dir, sizeof(p->dir), "%s", s);
		(*env)->ReleaseStringUTFChars(env, dir, s);
	}
	p->write = on;
	port_put(p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_SetWriteFile(JNIEnv *env, jobject obj, jint n,
								       jboolean on)
{
	return set_write(env, n, on, NULL);
}

JNIEXPORT jint JNICALL Java_com_velsarix_audio_AudioCodec_SetWriteFileEx(JNIEnv *env, jobject obj, jint n,
									 jboolean on, jstring dir)
{
	return set_write(env, n, on, dir);
}
