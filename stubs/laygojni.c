/*
 * Stand-in for the native library laygojni, the JNI side of fenriria.laygo.Laygo and
 * fenriria.laygo.LaygoDevice. The real library drives a protocol stack, a communications card
 * with 32 synchronous lines and, for the RPC library type, a stack server; none of them can be
 * had here. This plain stand-in keeps the stack's channels in this process and makes line L the
 * UDP port LAYGO_PORT+L on 127.0.0.1, cabled to line L^1. See the README's "Stand-ins (stubs/)".
 * One global mutex; no threads; every call first pumps the lines and fires the due timers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define J(n) Java_fenriria_laygo_Laygo_##n
#define D(n) Java_fenriria_laygo_LaygoDevice_##n

#define NLINES 32
#define NCHAN 256
#define QMAX 256
#define FRAMEMAX 4096
#define HDR 12
#define NDB 64
#define NLAYER 8

/* Laygo error codes, events and states, by value */
enum {
	E_SERVER_NOT_CONNECTED = -47, E_SERVER_CONNECTED = -46, E_INVALID_CONFIGURATION = -45,
	E_INVALID_PROTOCOL = -44, E_INVALID_STACK_CONFIGURATION = -41, E_INVALID_WRITE_DATA_SIZE = -39,
	E_SERVER_NOT_FOUND = -37, E_DRIVER_MODULE_FILE_NOT_FOUND = -35, E_INVALID_BOARD_ID = -32,
	E_HARDWARE_CONFIGURATION_CONFLICT = -28, E_INVALID_CID = -25, E_INVALID_COMMAND = -24,
	E_BUFFER_SIZE = -21, E_TRANSMISSION_BLOCKED = -19, E_SERVICE_DATABASE_NOT_FOUND = -18,
	E_SERVICE_UNKNOWN = -17, E_SERVICE_NOT_AVAILABLE = -16, E_EVENT_WAITING = -15, EV_NONE = -13,
	E_INVALID_IOCTL_FUNCTION = -12, E_INVALID_IOCTL_PARAMETERS = -11, E_OUT_OF_CONNECTIONS = -7,
	E_CONFIGURATION_FILE_NOT_FOUND = -5, E_UNKNOWN_PROTOCOL = -3
};
enum {
	EV_CONNECT_REQUEST = 13, EV_CONNECTED, EV_CONNECT_TIMEOUT, EV_CONNECT_REFUSE = 17,
	EV_DISCONNECT_REQUEST, EV_DISCONNECTED, EV_DISCONNECT_TIMEOUT = 21, EV_DISCONNECT_CONFIRMATION,
	EV_XOFF_REQUEST, EV_XON_REQUEST, EV_RESETTING, EV_RESET_COMPLETED, EV_RESET_TIMEOUT, EV_DATA_OK,
	EV_DATA_LENGTH_ERROR
};
enum { ST_OPEN, ST_WFRA, ST_LISTENING, ST_WFLA, ST_XON, ST_XOFF, ST_RESETTING, ST_WFRC, ST_WFLC };
/* RTS is on in every state but OPEN and LISTENING: a caller raises it as it calls */
#define RTS_ON(s) ((s) != ST_OPEN && (s) != ST_LISTENING)
/* LaygoDevice error codes */
enum {
	DE_OUT_OF_MEMORY = -99, DE_CANNOT_OPEN_DATABASE, DE_SERVICE_OPEN_FAILURE,
	DE_DEVICE_CONSTRUCTION_FAILURE, DE_ATTACH_FAILURE, DE_DETACH_FAILURE, DE_CONNECT_FAILURE,
	DE_LISTEN_FAILURE, DE_DISCONNECT_FAILURE, DE_REOPEN_FAILURE, DE_INVALID_DEVICE,
	DE_INVALID_PARAMETER = -87, DE_DEVICE_NOT_FOUND, DE_DEVICE_NOT_OPEN, DE_DEVICE_NOT_CONNECTED,
	DE_DEVICE_NOT_LISTENING, DE_DEVICE_NOT_BLOCKED = -81, DE_MULTIPLEX_DEVICE = -78,
	DE_NO_PROTOCOL_IN_DEVICE
};
/* messages on the cable */
enum { M_CONNECT, M_ACCEPT, M_REFUSE, M_DISC, M_DISC_CONF, M_DATA, M_XOFF, M_XON, M_RESET,
	M_RESET_ACK, M_SIGNALS };

static const char *errtext[] = { NULL, "Configuration not found", "Configuration not defined",
	"Unknown protocol", "Configuration file read error", "Configuration file not found",
	"Out of memory", "Out of connections", "Stack initialization failure",
	"Buffer pool initialization failure", "Hardware initialization failure",
	"Invalid IOCTL parameters", "Invalid IOCTL function", "Nothing waiting", "Data waiting",
	"Event waiting", "Service not available", "Service unknown", "Service database not found",
	"Transmission blocked", "No system buffer", "Buffer size", "Invalid output buffer",
	"Invalid input buffer", "Invalid command", "Invalid CID", "Special data waiting",
	"Invalid hardware configuration", "Hardware configuration conflict", "Driver not installed",
	"Invalid driver module", "Driver module initialization failure", "Invalid board ID",
	"Invalid stack ID", "Driver module file read error", "Driver module file not found",
	"Server access not enabled", "Server not found", "Write queue full", "Invalid write data size",
	"Protocol blocking", "Invalid stack configuration", "Invalid driver configuration",
	"Configuration file write error", "Invalid protocol", "Invalid configuration",
	"Server connected", "Server not connected", "Clients connected", "Invalid driver version",
	"Invalid hardware version", "Invalid user ID", "Too many clients" };
static const char *deverrtext[] = { "Internal", "Out of memory", "Cannot open database",
	"Service open failure", "Device construction failure", "Attach failure", "Detach failure",
	"Connect failure", "Listen failure", "Disconnect failure", "Reopen failure", "Invalid device",
	"Invalid CID", "Invalid parameter", "Device not found", "Device not open",
	"Device not connected", "Device not listening", "Device not disconnected",
	"Device not blocked", "Unblock failure", "Temporary block", "Multiplex device",
	"No protocol in device" };
static const char *eventtext[] = { "Connect", "Disconnect", "Confirm", "Listen", "Accept",
	"Refuse", "Cancel", "Write", "Xoff", "Xon", "Reset", "Reopen", "Ioctl", "Connect request",
	"Connected", "Connect timeout", "Connect accept", "Connect refuse", "Disconnect request",
	"Disconnected", "Disconnecting", "Disconnect timeout", "Disconnect confirmation",
	"Xoff request", "Xon request", "Resetting", "Reset completed", "Reset timeout", "Data OK",
	"Data length error", "Data CRC error", "Data aborted frame", "Protocol message",
	"Data special" };
static const char *statetext[] = { "Closed", "Open", "Waiting for remote accept", "Listening",
	"Waiting for local accept", "Data transfer XON", "Data transfer XOFF", "Resetting",
	"Waiting for remote confirmation", "Waiting for local confirmation" };
static const char *prototext[] = { "SDLC hardware", "System buffer pool", "System stack",
	"Reserved 3", "X.21 bis", "HDLC LAPB", "X.25 major device", "X.25 PVC", "X.25 SVC", "Return",
	"HDLC NRM", "Frame Relay major device", "Frame Relay VC", "Frame Relay SVC",
	"LAPD major device", "LAPD TEI", "Reserved 16", "Reserved 17" };
static const char *stattext[] = { "Frames sent", "Frames received", "CRC errors",
	"Length errors", "Aborted frames", "Idle timeouts", "Hardware anomalies",
	"Hardware no buffers", "System no buffers" };
static const char *dlltag[] = { "std", "rpc", "hwi", "exp" };
static const char *dllname[] = { "liblaygo.so", "liblaygorpc.so", "liblaygohwi.so",
	"liblaygoexp.so" };
static const char *dlldesc[] = { "Standard", "RPC", "HWI", "Experimental" };

#define TEXT(t, i) ((i) >= 0 && (i) < (int)(sizeof(t) / sizeof(t[0])) ? t[i] : NULL)

typedef struct { int signals, maxframe, timeout; } cfg_t;
typedef struct { int type, flag, len; unsigned char *data; } item_t;
typedef struct {
	int used, proto, major, minor, state, attached, lower, upper;
	cfg_t cfg;
	item_t q[QMAX];
	int qn, blocked, blocking, dtr, rts, pdtr, prts;
	long long due;
	int rx, tx, stat[9];
} chan_t;
typedef struct { char name[64]; int n, p[NLAYER], major[NLAYER], minor[NLAYER]; } entry_t;
typedef struct { int used, open, err, def, cid[NLAYER]; } device_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int dll, srvfd = -1, stackinit, stackon;
static cfg_t defcfg[18];
static chan_t ch[NCHAN];
static int linefd[NLINES], lineuse[NLINES];
static entry_t svc[NDB], dev[NDB];
static int nsvc = -1, ndev = -1;
static char devdbname[512];
static device_t device[NDB];

static long long now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static int port(void)
{
	const char *p = getenv("LAYGO_PORT");
	return p && *p ? atoi(p) : 47400;
}

static void lineaddr(struct sockaddr_in *a, int line)
{
	memset(a, 0, sizeof *a);
	a->sin_family = AF_INET;
	a->sin_port = htons(port() + line);
	a->sin_addr.s_addr = htonl(INADDR_LOOPBACK);
}

static void defaults(void)
{
	for (int p = 0; p < 18; p++)
		defcfg[p] = (cfg_t){ 0x6F, FRAMEMAX, 5000 };
}

/* ---- text files: [Section], Key=Value, # comments ---- */

static char *trim(char *s)
{
	char *e;
	while (*s == ' ' || *s == '\t')
		s++;
	for (e = s + strlen(s); e > s && strchr(" \t\r\n", e[-1]); e--)
		;
	*e = 0;
	return s;
}

static int num(const char *s, long *v)
{
	char *e;
	int hex = !strncasecmp(s, "0x", 2);
	*v = strtol(hex ? s + 2 : s, &e, hex ? 16 : 10);
	return *s && !*e ? 0 : -1;
}

static int protocol(const char *s)
{
	long v;
	if (!num(s, &v))
		return v >= 0 && v < 18 ? (int)v : -1;
	for (int p = 0; p < 18; p++)
		if (!strcasecmp(s, prototext[p]))
			return p;
	return -1;
}

typedef int (*inifn)(void *ctx, char *sect, char *key, char *val);

/* 1 when the file cannot be read, else the first nonzero answer of fn, or 0 */
static int ini(const char *file, inifn fn, void *ctx)
{
	char line[512], sect[128] = "", *s, *eq;
	int r = 0;
	FILE *f = fopen(file, "r");
	if (!f)
		return 1;
	while (!r && fgets(line, sizeof line, f)) {
		if ((s = strchr(line, '#')))
			*s = 0;
		s = trim(line);
		if (*s == '[') {
			if ((eq = strchr(s, ']')))
				*eq = 0;
			snprintf(sect, sizeof sect, "%s", trim(s + 1));
			r = fn(ctx, sect, NULL, NULL);
		} else if (*s) {
			eq = strchr(s, '=');
			if (eq)
				*eq++ = 0;
			r = fn(ctx, sect, trim(s), eq ? trim(eq) : "");
		}
	}
	fclose(f);
	return r;
}

static int setkey(cfg_t *c, const char *k, const char *v)
{
	long n;
	if (num(v, &n))
		return -1;
	if (!strcasecmp(k, "Signals") && n >= 0 && n <= 0xFFFF)
		c->signals = n;
	else if (!strcasecmp(k, "MaxFrame") && n >= 1 && n <= FRAMEMAX)
		c->maxframe = n;
	else if (!strcasecmp(k, "Timeout") && n > 0)
		c->timeout = n;
	else
		return -1;
	return 0;
}

static int stackcfg(void *ctx, char *sect, char *key, char *val)
{
	int *p = ctx;
	if (!key)
		return (*p = protocol(sect)) < 0 ? E_UNKNOWN_PROTOCOL : 0;
	return *p < 0 || setkey(&defcfg[*p], key, val) ? E_INVALID_STACK_CONFIGURATION : 0;
}

/* a service or device database: Protocol=, Major=, Minor= or Layer=protocol,major,minor */
static int database(void *ctx, char *sect, char *key, char *val)
{
	entry_t *db = ctx;
	int *n = db == svc ? &nsvc : &ndev;
	entry_t *e = &db[*n - 1];
	char *c1, *c2;
	long v;
	if (!key) {
		if (*n == NDB)
			return -1;
		e = &db[(*n)++];
		memset(e, 0, sizeof *e);
		snprintf(e->name, sizeof e->name, "%s", sect);
		return 0;
	}
	if (*n == 0)
		return -1;
	if (!strcasecmp(key, "Layer")) {
		if (e->n == NLAYER || !(c2 = strrchr(val, ',')))
			return -1;
		*c2++ = 0;
		if (!(c1 = strrchr(val, ',')))
			return -1;
		*c1++ = 0;
		e->p[e->n] = protocol(trim(val));
		if (e->p[e->n] < 0 || num(trim(c1), &v))
			return -1;
		e->major[e->n] = v;
		if (num(trim(c2), &v))
			return -1;
		e->minor[e->n++] = v;
		return 0;
	}
	if (!strcasecmp(key, "Protocol"))
		return (e->p[0] = protocol(val)) < 0 ? -1 : (e->n = 1, 0);
	if (num(val, &v))
		return -1;
	if (!strcasecmp(key, "Major"))
		e->major[0] = v;
	else if (!strcasecmp(key, "Minor"))
		e->minor[0] = v;
	else
		return -1;
	return 0;
}

static entry_t *lookup(entry_t *db, int n, const char *name)
{
	for (int i = 0; i < n; i++)
		if (!strcmp(db[i].name, name))
			return &db[i];
	return NULL;
}

typedef struct { int proto, in, len; char text[FRAMEMAX]; } section_t;

static int section(void *ctx, char *sect, char *key, char *val)
{
	section_t *s = ctx;
	if (!key)
		s->in = protocol(sect) == s->proto;
	else if (s->in && s->len < FRAMEMAX)
		s->len += snprintf(s->text + s->len, FRAMEMAX - s->len, "%s=%s\n", key, val);
	return 0;
}

/* ---- channels and the cable ---- */

static int avail(void)
{
	return dll == 1 ? srvfd >= 0 : stackinit && stackon;
}

static chan_t *find(int p, int major, int minor)
{
	for (int i = 0; i < NCHAN; i++)
		if (ch[i].used && ch[i].proto == p && ch[i].major == major && ch[i].minor == minor)
			return &ch[i];
	return NULL;
}

static void newstate(chan_t *c, int s)
{
	c->state = s;
	c->due = 0;
	if (s < ST_XON)
		c->blocked = c->blocking = 0;
}

static void timer(chan_t *c)
{
	c->due = now() + c->cfg.timeout;
}

static void post(chan_t *c, int type, int flag, const unsigned char *d, int len)
{
	item_t *i = &c->q[c->qn];
	if (c->qn == QMAX)
		return;
	i->type = type;
	i->flag = flag;
	i->len = len;
	i->data = len > 0 ? malloc(len) : NULL;
	if (i->data)
		memcpy(i->data, d, len);
	c->qn++;
}

static void take(chan_t *c)
{
	free(c->q[0].data);
	memmove(c->q, c->q + 1, --c->qn * sizeof(item_t));
}

static void dropframes(chan_t *c, int all)
{
	int j = 0;
	for (int i = 0; i < c->qn; i++)
		if (all || c->q[i].type == EV_DATA_OK || c->q[i].type == EV_DATA_LENGTH_ERROR)
			free(c->q[i].data);
		else
			c->q[j++] = c->q[i];
	c->qn = j;
}

static void sendmsg_(chan_t *c, int type, int flag, const unsigned char *d, int len)
{
	unsigned char b[HDR + FRAMEMAX];
	struct sockaddr_in a;
	if (len < 0)
		len = 0;
	c->dtr = c->state != ST_OPEN;
	c->rts = RTS_ON(c->state);
	b[0] = type;
	b[1] = c->proto;
	b[2] = c->dtr;
	b[3] = c->rts;
	memcpy(b + 4, &c->minor, 4);
	memcpy(b + 8, &flag, 4);
	if (len)
		memcpy(b + HDR, d, len);
	lineaddr(&a, c->major ^ 1);
	sendto(linefd[c->major], b, HDR + len, 0, (struct sockaddr *)&a, sizeof a);
}

/* the peer learns a change of DTR or RTS that no message carried from a SIGNALS message */
static void signals(void)
{
	for (int i = 0; i < NCHAN; i++)
		if (ch[i].used && (ch[i].dtr != (ch[i].state != ST_OPEN) || ch[i].rts != RTS_ON(ch[i].state)))
			sendmsg_(&ch[i], M_SIGNALS, 0, NULL, 0);
}

static void deliver(int line, unsigned char *b, int n)
{
	int minor, flag, len = n - HDR;
	unsigned char *d = b + HDR;
	chan_t *c;
	memcpy(&minor, b + 4, 4);
	memcpy(&flag, b + 8, 4);
	if (!(c = find(b[1], line, minor)))
		return;
	int s = c->state, svc = c->proto == 8 || c->proto == 13, data = s == ST_XON || s == ST_XOFF;
	c->pdtr = b[2];
	c->prts = b[3];
	switch (b[0]) {
	case M_CONNECT:
		if (s == ST_LISTENING && svc) {
			newstate(c, ST_WFLA);
			post(c, EV_CONNECT_REQUEST, 0, d, len);
		} else if (s == ST_LISTENING) {
			newstate(c, ST_XON);
			post(c, EV_CONNECTED, 0, d, len);
			sendmsg_(c, M_ACCEPT, 0, NULL, 0);
		}
		break;
	case M_ACCEPT:
		if (s == ST_WFRA) {
			newstate(c, ST_XON);
			post(c, EV_CONNECTED, 0, d, len);
		}
		break;
	case M_REFUSE:
		if (s == ST_WFRA) {
			newstate(c, ST_OPEN);
			post(c, EV_CONNECT_REFUSE, 0, d, len);
		}
		break;
	case M_DISC:
		if (s == ST_WFRA || s >= ST_WFLA) {
			newstate(c, svc ? ST_WFLC : ST_OPEN);
			post(c, svc ? EV_DISCONNECT_REQUEST : EV_DISCONNECTED, 0, d, len);
			if (!svc)
				sendmsg_(c, M_DISC_CONF, 0, NULL, 0);
		}
		break;
	case M_DISC_CONF:
		if (s == ST_WFRC) {
			newstate(c, ST_OPEN);
			post(c, EV_DISCONNECT_CONFIRMATION, 0, d, len);
		}
		break;
	case M_DATA:
		if (data && len > c->cfg.maxframe) {
			c->stat[3]++;
			post(c, EV_DATA_LENGTH_ERROR, 0, d, len);
		} else if (data && c->qn == QMAX) {
			c->stat[8]++;
		} else if (data) {
			c->stat[1]++;
			c->rx += len;
			post(c, EV_DATA_OK, flag, d, len);
		}
		break;
	case M_XOFF:
	case M_XON:
		if (data) {
			c->blocked = b[0] == M_XOFF;
			c->state = c->blocked ? ST_XOFF : ST_XON;
			post(c, c->blocked ? EV_XOFF_REQUEST : EV_XON_REQUEST, 0, NULL, 0);
		}
		break;
	case M_RESET:
		if (data) {
			dropframes(c, 0);
			post(c, EV_RESETTING, 0, d, len);
			sendmsg_(c, M_RESET_ACK, 0, NULL, 0);
		}
		break;
	case M_RESET_ACK:
		if (s == ST_RESETTING) {
			newstate(c, ST_XON);
			post(c, EV_RESET_COMPLETED, 0, NULL, 0);
		}
		break;
	}
}

static void pump(void)
{
	unsigned char b[HDR + FRAMEMAX];
	long long t = now();
	int n;
	for (int l = 0; l < NLINES; l++)
		while (lineuse[l] && (n = recv(linefd[l], b, sizeof b, MSG_DONTWAIT)) >= 0)
			if (n >= HDR)
				deliver(l, b, n);
	for (int i = 0; i < NCHAN; i++) {
		chan_t *c = &ch[i];
		if (!c->used || !c->due || c->due > t)
			continue;
		if (c->state == ST_WFRA) {
			newstate(c, ST_OPEN);
			post(c, EV_CONNECT_TIMEOUT, 0, NULL, 0);
		} else if (c->state == ST_WFRC) {
			newstate(c, ST_OPEN);
			post(c, EV_DISCONNECT_TIMEOUT, 0, NULL, 0);
		} else {
			newstate(c, ST_XON);
			post(c, EV_RESET_TIMEOUT, 0, NULL, 0);
		}
	}
	signals();
}

static void begin(void)
{
	pthread_mutex_lock(&lock);
	pump();
}

static int end(int r)
{
	signals();
	pthread_mutex_unlock(&lock);
	return r;
}

/* begins a channel call: 0 and the channel, or an error */
static int enter(int cid, chan_t **c)
{
	begin();
	if (!avail())
		return E_SERVICE_NOT_AVAILABLE;
	if (cid < 0 || cid >= NCHAN || !ch[cid].used)
		return E_INVALID_CID;
	*c = &ch[cid];
	return 0;
}

static int openaddr(int p, int major, int minor)
{
	struct sockaddr_in a;
	int i, fd;
	if (p < 0 || p > 17 || p == 3 || p == 16 || p == 17)
		return E_INVALID_PROTOCOL;
	if (major < 0 || major >= NLINES)
		return E_INVALID_BOARD_ID;
	if (find(p, major, minor))
		return E_HARDWARE_CONFIGURATION_CONFLICT;
	for (i = 0; i < NCHAN && ch[i].used; i++)
		;
	if (i == NCHAN)
		return E_OUT_OF_CONNECTIONS;
	if (!lineuse[major]) {
		fd = socket(AF_INET, SOCK_DGRAM, 0);
		lineaddr(&a, major);
		if (bind(fd, (struct sockaddr *)&a, sizeof a) < 0) {
			close(fd);
			return E_HARDWARE_CONFIGURATION_CONFLICT;
		}
		linefd[major] = fd;
	}
	lineuse[major]++;
	ch[i] = (chan_t){ .used = 1, .proto = p, .major = major, .minor = minor, .lower = -1,
		.upper = -1, .cfg = defcfg[p] };
	return i;
}

static int attachaddr(int p, int major, int minor)
{
	chan_t *c = find(p, major, minor);
	if (!c)
		return E_SERVICE_NOT_AVAILABLE;
	c->attached++;
	return c - ch;
}

static int op_reopen(chan_t *c, unsigned char *d, int n)
{
	int was = c->state;
	newstate(c, ST_OPEN);
	dropframes(c, 1);
	if (was > ST_OPEN)
		sendmsg_(c, M_DISC, 0, NULL, 0);
	return 0;
}

static void closechan(chan_t *c)
{
	op_reopen(c, NULL, 0);
	signals();
	if (c->lower >= 0)
		ch[c->lower].upper = c->upper;
	if (c->upper >= 0)
		ch[c->upper].lower = c->lower;
	c->used = 0;
	if (!--lineuse[c->major])
		close(linefd[c->major]);
}

static int op_detach(chan_t *c, unsigned char *d, int n)
{
	return c->attached > 0 ? (c->attached--, 0) : E_INVALID_COMMAND;
}

static int op_close(chan_t *c, unsigned char *d, int n)
{
	closechan(c);
	return 0;
}

#define IN(s) (1 << (s))
#define DATA (IN(ST_XON) | IN(ST_XOFF))

/* a call allowed in the states of mask: the channel's new state, its timer and the message sent */
static int move(chan_t *c, int mask, int to, int timed, int msg, unsigned char *d, int n)
{
	if (!(mask & IN(c->state)))
		return E_INVALID_COMMAND;
	newstate(c, to);
	if (timed)
		timer(c);
	if (msg >= 0)
		sendmsg_(c, msg, 0, d, n);
	return 0;
}

static int op_connect(chan_t *c, unsigned char *d, int n)
{
	return move(c, IN(ST_OPEN), ST_WFRA, 1, M_CONNECT, d, n);
}

static int op_accept(chan_t *c, unsigned char *d, int n)
{
	return move(c, IN(ST_WFLA), ST_XON, 0, M_ACCEPT, d, n);
}

static int op_reject(chan_t *c, unsigned char *d, int n)
{
	return move(c, IN(ST_WFLA), ST_LISTENING, 0, M_REFUSE, d, n);
}

static int op_listen(chan_t *c, unsigned char *d, int n)
{
	return move(c, IN(ST_OPEN), ST_LISTENING, 0, -1, NULL, 0);
}

static int op_listencancel(chan_t *c, unsigned char *d, int n)
{
	return move(c, IN(ST_LISTENING), ST_OPEN, 0, -1, NULL, 0);
}

static int op_disconnect(chan_t *c, unsigned char *d, int n)
{
	int r = move(c, IN(ST_WFRA) | IN(ST_WFLA) | DATA | IN(ST_RESETTING), ST_WFRC, 1, M_DISC, d, n);
	if (!r)
		dropframes(c, 0);
	return r;
}

static int op_confirm(chan_t *c, unsigned char *d, int n)
{
	return move(c, IN(ST_WFLC), ST_OPEN, 0, M_DISC_CONF, d, n);
}

static int write_(chan_t *c, unsigned char *d, int n, int flag)
{
	if (n < 0)
		return E_INVALID_WRITE_DATA_SIZE;
	if (c->state == ST_XOFF)
		return E_TRANSMISSION_BLOCKED;
	if (c->state != ST_XON)
		return E_INVALID_COMMAND;
	sendmsg_(c, M_DATA, flag, d, n);
	c->stat[0]++;
	c->tx += n;
	return n;
}

static int op_xoff(chan_t *c, unsigned char *d, int n)
{
	int r = move(c, DATA, c->state, 0, M_XOFF, NULL, 0);
	if (!r)
		c->blocking = 1;
	return r;
}

static int op_xon(chan_t *c, unsigned char *d, int n)
{
	int r = move(c, DATA, c->state, 0, M_XON, NULL, 0);
	if (!r)
		c->blocking = 0;
	return r;
}

static int op_reset(chan_t *c, unsigned char *d, int n)
{
	int r = move(c, DATA, ST_RESETTING, 1, M_RESET, d, n);
	if (!r)
		dropframes(c, 0);
	return r;
}

static int op_discard(chan_t *c, unsigned char *d, int n)
{
	dropframes(c, 0);
	return 0;
}

static int op_clear(chan_t *c, unsigned char *d, int n)
{
	c->rx = c->tx = 0;
	memset(c->stat, 0, sizeof c->stat);
	return 0;
}

/* copies up to len bytes of a Java array into b: the count, or -1 for a len out of range */
static int bytes(JNIEnv *e, jbyteArray a, int len, unsigned char *b)
{
	if (len < 0 || len > FRAMEMAX)
		return -1;
	if (!a)
		return 0;
	if (len > (*e)->GetArrayLength(e, a))
		len = (*e)->GetArrayLength(e, a);
	(*e)->GetByteArrayRegion(e, a, 0, len, (jbyte *)b);
	return len;
}

static int putbytes(JNIEnv *e, jbyteArray a, int size, const void *b, int len)
{
	if (!a || len > size || len > (*e)->GetArrayLength(e, a))
		return E_BUFFER_SIZE;
	(*e)->SetByteArrayRegion(e, a, 0, len, (const jbyte *)b);
	return len;
}

static jfieldID field(JNIEnv *e, jobject o, const char *name, const char *sig)
{
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig);
}

static int getresult(JNIEnv *e, jobject r)
{
	return (*e)->GetIntField(e, r, field(e, r, "value", "I"));
}

static void setresult(JNIEnv *e, jobject r, int v)
{
	(*e)->SetIntField(e, r, field(e, r, "value", "I"), v);
}

static jint chop(JNIEnv *e, jint cid, jbyteArray a, jint len, int (*op)(chan_t *, unsigned char *, int))
{
	unsigned char b[FRAMEMAX];
	chan_t *c;
	int r = enter(cid, &c);
	return end(r ? r : op(c, b, bytes(e, a, len, b)));
}

static jstring text(JNIEnv *e, const char *s, const char *none)
{
	return (*e)->NewStringUTF(e, s ? s : none);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	defaults();
	return JNI_VERSION_1_6;
}

/* ---- library types ---- */

JNIEXPORT jstring JNICALL J(DllName)(JNIEnv *e, jclass k, jint t)
{
	return text(e, TEXT(dllname, t), "Unknown");
}

JNIEXPORT jstring JNICALL J(DllDescription)(JNIEnv *e, jclass k, jint t)
{
	return text(e, TEXT(dlldesc, t), "Unknown");
}

JNIEXPORT jstring JNICALL J(ErrorMessage)(JNIEnv *e, jclass k, jint code)
{
	return text(e, TEXT(errtext, -code), "Unknown error");
}

JNIEXPORT jstring JNICALL J(DllErrorMessage)(JNIEnv *e, jclass k, jint code)
{
	return J(ErrorMessage)(e, k, code);
}

JNIEXPORT jboolean JNICALL J(DllTagToType)(JNIEnv *e, jclass k, jstring tag, jobject r)
{
	const char *s = (*e)->GetStringUTFChars(e, tag, NULL);
	int t = 3;
	while (t >= 0 && strcasecmp(s, dlltag[t]))
		t--;
	(*e)->ReleaseStringUTFChars(e, tag, s);
	if (t >= 0)
		setresult(e, r, t);
	return t >= 0;
}

JNIEXPORT jint JNICALL J(LoadLaygoDll)(JNIEnv *e, jclass k, jint t)
{
	begin();
	if (t < 0 || t > 3)
		return end(E_DRIVER_MODULE_FILE_NOT_FOUND);
	dll = t;
	return end(0);
}

JNIEXPORT jint JNICALL J(UnloadLaygoDll)(JNIEnv *e, jclass k)
{
	begin();
	if (srvfd >= 0)
		close(srvfd);
	srvfd = -1;
	return end(0);
}

JNIEXPORT jstring JNICALL J(EventMessage)(JNIEnv *e, jclass k, jint ev)
{
	return text(e, TEXT(eventtext, ev), "Unknown event");
}

JNIEXPORT jstring JNICALL J(ProtocolMessage)(JNIEnv *e, jclass k, jint p)
{
	return text(e, TEXT(prototext, p), "Unknown protocol");
}

JNIEXPORT jstring JNICALL J(StateMessage)(JNIEnv *e, jclass k, jint s)
{
	return text(e, TEXT(statetext, s + 1), "Unknown state");
}

/* ---- the stack ---- */

static int readfile(JNIEnv *e, jstring file, inifn fn, void *ctx)
{
	const char *s = (*e)->GetStringUTFChars(e, file, NULL);
	int r = ini(s, fn, ctx);
	(*e)->ReleaseStringUTFChars(e, file, s);
	return r;
}

JNIEXPORT jint JNICALL J(InitializeServiceDatabase)(JNIEnv *e, jclass k, jstring file)
{
	int r;
	begin();
	nsvc = 0;
	if ((r = readfile(e, file, database, svc)))
		nsvc = -1;
	return end(r > 0 ? E_SERVICE_DATABASE_NOT_FOUND : r ? E_INVALID_STACK_CONFIGURATION : 0);
}

JNIEXPORT jint JNICALL J(UninitializeServiceDatabase)(JNIEnv *e, jclass k)
{
	begin();
	nsvc = -1;
	return end(0);
}

JNIEXPORT jint JNICALL J(ConfigureStack)(JNIEnv *e, jclass k, jstring file)
{
	int p = -1, r;
	begin();
	r = readfile(e, file, stackcfg, &p);
	return end(r > 0 ? E_CONFIGURATION_FILE_NOT_FOUND : r);
}

JNIEXPORT jint JNICALL J(InitializeStack)(JNIEnv *e, jclass k)
{
	begin();
	stackinit = 1;
	return end(0);
}

JNIEXPORT jint JNICALL J(EnableStack)(JNIEnv *e, jclass k)
{
	begin();
	stackon = 1;
	return end(0);
}

JNIEXPORT jint JNICALL J(DisableStack)(JNIEnv *e, jclass k)
{
	begin();
	stackon = 0;
	return end(0);
}

JNIEXPORT jint JNICALL J(UninitializeStack)(JNIEnv *e, jclass k)
{
	begin();
	for (int i = 0; i < NCHAN; i++)
		if (ch[i].used)
			closechan(&ch[i]);
	stackinit = stackon = 0;
	defaults();
	return end(0);
}

JNIEXPORT jint JNICALL J(LoadConfiguration)(JNIEnv *e, jclass k, jstring file, jint p, jbyteArray a, jint size)
{
	section_t s = { .proto = p };
	begin();
	if (readfile(e, file, section, &s))
		return end(E_CONFIGURATION_FILE_NOT_FOUND);
	return end(putbytes(e, a, size, s.text, s.len));
}

/* ---- the RPC server ---- */

static int say(const char *word)
{
	char b[16];
	int n;
	if (srvfd < 0)
		return E_SERVER_NOT_CONNECTED;
	n = snprintf(b, sizeof b, "%s\n", word);
	if (send(srvfd, b, n, MSG_NOSIGNAL) != n || (n = recv(srvfd, b, sizeof b - 1, 0)) < 2
	    || strncmp(b, "OK", 2)) {
		close(srvfd);
		srvfd = -1;
		return E_SERVER_NOT_CONNECTED;
	}
	return 0;
}

static int connectserver(const char *ip, int p)
{
	struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(p) };
	struct timeval t = { 5, 0 };
	if (srvfd >= 0)
		return E_SERVER_CONNECTED;
	if (inet_pton(AF_INET, ip, &a.sin_addr) != 1)
		return E_SERVER_NOT_FOUND;
	srvfd = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(srvfd, SOL_SOCKET, SO_RCVTIMEO, &t, sizeof t);
	if (connect(srvfd, (struct sockaddr *)&a, sizeof a) < 0) {
		close(srvfd);
		srvfd = -1;
	}
	return say("HELLO") ? E_SERVER_NOT_FOUND : 0;
}

JNIEXPORT jint JNICALL J(ConnectServerLocal)(JNIEnv *e, jclass k)
{
	begin();
	return end(connectserver("127.0.0.1", port()));
}

JNIEXPORT jint JNICALL J(ConnectServer)(JNIEnv *e, jclass k, jint n)
{
	begin();
	return end(connectserver("127.0.0.1", port() + n));
}

JNIEXPORT jint JNICALL J(ConnectServerIp)(JNIEnv *e, jclass k, jstring ip)
{
	const char *s = (*e)->GetStringUTFChars(e, ip, NULL);
	int r;
	begin();
	r = connectserver(s, port());
	(*e)->ReleaseStringUTFChars(e, ip, s);
	return end(r);
}

JNIEXPORT jint JNICALL J(HeartbeatServer)(JNIEnv *e, jclass k)
{
	begin();
	return end(say("BEAT"));
}

JNIEXPORT jint JNICALL J(DisconnectServer)(JNIEnv *e, jclass k)
{
	int r;
	begin();
	if (!(r = say("BYE"))) {
		close(srvfd);
		srvfd = -1;
	}
	return end(r);
}

/* ---- channels ---- */

JNIEXPORT jint JNICALL J(OpenProtocol)(JNIEnv *e, jclass k, jint p, jint major, jint minor)
{
	begin();
	return end(avail() ? openaddr(p, major, minor) : E_SERVICE_NOT_AVAILABLE);
}

JNIEXPORT jint JNICALL J(AttachProtocol)(JNIEnv *e, jclass k, jint p, jint major, jint minor)
{
	begin();
	return end(avail() ? attachaddr(p, major, minor) : E_SERVICE_NOT_AVAILABLE);
}

static jint byname(JNIEnv *e, jstring name, int (*fn)(int, int, int))
{
	const char *s = (*e)->GetStringUTFChars(e, name, NULL);
	entry_t *x = lookup(svc, nsvc, s);
	int r;
	(*e)->ReleaseStringUTFChars(e, name, s);
	if (!avail())
		r = E_SERVICE_NOT_AVAILABLE;
	else if (nsvc < 0)
		r = E_SERVICE_DATABASE_NOT_FOUND;
	else if (!x || !x->n)
		r = E_SERVICE_UNKNOWN;
	else
		r = fn(x->p[0], x->major[0], x->minor[0]);
	return r;
}

JNIEXPORT jint JNICALL J(Open)(JNIEnv *e, jclass k, jstring name)
{
	begin();
	return end(byname(e, name, openaddr));
}

JNIEXPORT jint JNICALL J(Attach)(JNIEnv *e, jclass k, jstring name)
{
	begin();
	return end(byname(e, name, attachaddr));
}

JNIEXPORT jint JNICALL J(Close)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_close);
}

JNIEXPORT jint JNICALL J(Detach)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_detach);
}

JNIEXPORT jint JNICALL J(State)(JNIEnv *e, jclass k, jint cid)
{
	begin();
	return end(cid >= 0 && cid < NCHAN && ch[cid].used ? ch[cid].state : -1);
}

JNIEXPORT jint JNICALL J(Protocol)(JNIEnv *e, jclass k, jint cid)
{
	begin();
	return end(cid >= 0 && cid < NCHAN && ch[cid].used ? ch[cid].proto : -1);
}

JNIEXPORT jint JNICALL J(MaxBufferSize)(JNIEnv *e, jclass k, jint cid)
{
	begin();
	return end(cid == -1 || (cid >= 0 && cid < NCHAN && ch[cid].used) ? FRAMEMAX : E_INVALID_CID);
}

JNIEXPORT jint JNICALL J(Push)(JNIEnv *e, jclass k, jint upper, jint lower)
{
	chan_t *u, *l;
	int r = enter(upper, &u);
	if (!r && (lower < 0 || lower >= NCHAN || !ch[lower].used))
		r = E_INVALID_CID;
	if (r)
		return end(r);
	l = &ch[lower];
	if (u == l || u->lower >= 0 || u->upper >= 0)
		return end(E_INVALID_COMMAND);
	while (l->upper >= 0)
		l = &ch[l->upper];
	l->upper = upper;
	u->lower = l - ch;
	return end(0);
}

JNIEXPORT jint JNICALL J(Pop)(JNIEnv *e, jclass k, jint cid)
{
	chan_t *c;
	int r = enter(cid, &c);
	if (r)
		return end(r);
	while (c->upper >= 0)
		c = &ch[c->upper];
	if (c->lower < 0)
		return end(E_INVALID_COMMAND);
	ch[c->lower].upper = -1;
	c->lower = -1;
	return end(0);
}

JNIEXPORT jint JNICALL J(ConnectRequest)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return chop(e, cid, a, len, op_connect);
}

JNIEXPORT jint JNICALL J(ConnectAccept)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return chop(e, cid, a, len, op_accept);
}

JNIEXPORT jint JNICALL J(ConnectReject)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return chop(e, cid, a, len, op_reject);
}

JNIEXPORT jint JNICALL J(Listen)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_listen);
}

JNIEXPORT jint JNICALL J(ListenCancel)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_listencancel);
}

JNIEXPORT jint JNICALL J(DisconnectRequest)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return chop(e, cid, a, len, op_disconnect);
}

JNIEXPORT jint JNICALL J(DisconnectConfirm)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return chop(e, cid, a, len, op_confirm);
}

JNIEXPORT jint JNICALL J(Reopen)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_reopen);
}

JNIEXPORT jint JNICALL J(ResetRequest)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return chop(e, cid, a, len, op_reset);
}

JNIEXPORT jint JNICALL J(Xoff)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_xoff);
}

JNIEXPORT jint JNICALL J(Xon)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_xon);
}

JNIEXPORT jint JNICALL J(DiscardData)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_discard);
}

JNIEXPORT jint JNICALL J(ClearStatistics)(JNIEnv *e, jclass k, jint cid)
{
	return chop(e, cid, NULL, 0, op_clear);
}

JNIEXPORT jint JNICALL J(WriteSpecial)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len, jint flag)
{
	unsigned char b[FRAMEMAX];
	chan_t *c;
	int r = enter(cid, &c);
	return end(r ? r : write_(c, b, bytes(e, a, len, b), flag));
}

JNIEXPORT jint JNICALL J(Write)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return J(WriteSpecial)(e, k, cid, a, len, 0);
}

JNIEXPORT jint JNICALL J(Event)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jobject r)
{
	chan_t *c;
	int n, type = enter(cid, &c);
	if (type)
		return end(type);
	if (!c->qn)
		return end(EV_NONE);
	n = c->q[0].len;
	if (n > getresult(e, r))
		n = getresult(e, r);
	if (a && n > (*e)->GetArrayLength(e, a))
		n = (*e)->GetArrayLength(e, a);
	if (a && n > 0)
		(*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)c->q[0].data);
	setresult(e, r, n < 0 ? 0 : n);
	type = c->q[0].type;
	take(c);
	return end(type);
}

JNIEXPORT jint JNICALL J(Poll)(JNIEnv *e, jclass k, jint cid, jobject r)
{
	chan_t *c;
	int err = enter(cid, &c);
	if (err || !c->qn)
		return end(err ? err : EV_NONE);
	setresult(e, r, c->q[0].len);
	return end(c->q[0].type);
}

JNIEXPORT jint JNICALL J(ReadSpecial)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len, jobject r)
{
	chan_t *c;
	int n = enter(cid, &c);
	if (n || !c->qn)
		return end(n);
	if (c->q[0].type != EV_DATA_OK)
		return end(E_EVENT_WAITING);
	if ((n = putbytes(e, a, len, c->q[0].data, c->q[0].len)) < 0)
		return end(n);
	if (r)
		setresult(e, r, c->q[0].flag);
	take(c);
	return end(n);
}

JNIEXPORT jint JNICALL J(Read)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	return J(ReadSpecial)(e, k, cid, a, len, NULL);
}

JNIEXPORT jint JNICALL J(Ioctl)(JNIEnv *e, jclass k, jint cid, jint code, jbyteArray in, jint ilen,
	jbyteArray out, jobject olen)
{
	chan_t *c;
	int r = enter(cid, &c), w;
	if (r)
		return end(r);
	if (c->proto != 4 || code != 2)
		return end(E_INVALID_IOCTL_FUNCTION);
	if (!out || getresult(e, olen) < 4 || (*e)->GetArrayLength(e, out) < 4)
		return end(E_INVALID_IOCTL_PARAMETERS);
	w = (c->state != ST_OPEN ? 0x40 : 0) | (RTS_ON(c->state) ? 0x20 : 0) | (c->pdtr ? 0x04 : 0)
	    | (c->prts ? 0x0B : 0);
	w = w << 16 | (c->cfg.signals & 0xFFFF);
	putbytes(e, out, 4, &w, 4);
	setresult(e, olen, 4);
	return end(0);
}

JNIEXPORT jint JNICALL J(SetConfiguration)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint len)
{
	char b[FRAMEMAX + 1], *line, *save, *eq;
	cfg_t cfg;
	chan_t *c;
	int r = enter(cid, &c);
	if (r)
		return end(r);
	b[bytes(e, a, len < 0 ? 0 : len > FRAMEMAX ? FRAMEMAX : len, (unsigned char *)b)] = 0;
	cfg = c->cfg;
	for (line = strtok_r(b, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		if (!*trim(line))
			continue;
		if (!(eq = strchr(line, '=')))
			return end(E_INVALID_CONFIGURATION);
		*eq++ = 0;
		if (setkey(&cfg, trim(line), trim(eq)))
			return end(E_INVALID_CONFIGURATION);
	}
	c->cfg = cfg;
	return end(0);
}

JNIEXPORT jint JNICALL J(GetConfiguration)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint size)
{
	char b[128];
	chan_t *c;
	int r = enter(cid, &c);
	if (r)
		return end(r);
	r = snprintf(b, sizeof b, "Signals=0x%X\nMaxFrame=%d\nTimeout=%d\n", c->cfg.signals,
		c->cfg.maxframe, c->cfg.timeout);
	return end(putbytes(e, a, size, b, r));
}

JNIEXPORT jint JNICALL J(GetStatistics)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint size)
{
	int v[12];
	chan_t *c;
	int r = enter(cid, &c);
	if (r)
		return end(r);
	v[0] = c->rx;
	v[1] = c->tx;
	v[2] = c->proto == 4 ? 9 : 0;
	memcpy(v + 3, c->stat, sizeof c->stat);
	return end(putbytes(e, a, size, v, (3 + v[2]) * 4));
}

JNIEXPORT jint JNICALL J(GetStatus)(JNIEnv *e, jclass k, jint cid, jbyteArray a, jint size)
{
	int v[1 + NCHAN * 9], n = 0;
	chan_t *c;
	int r = enter(cid, &c);
	if (r)
		return end(r);
	while (c->lower >= 0)
		c = &ch[c->lower];
	for (;; c = &ch[c->upper]) {
		int s[9] = { c->proto, c->major, c->minor, c->state, c->blocked, c->blocking, c->qn, 0, 0 };
		memcpy(v + 1 + 9 * n++, s, sizeof s);
		if (c->upper < 0)
			break;
	}
	v[0] = n;
	return end(putbytes(e, a, size, v, (1 + 9 * n) * 4));
}

/* ---- text forms of statistics and status ---- */

/* a statistics table of protocol, or a status report (status 1) */
static jstring format(JNIEnv *e, jbyteArray a, jstring sep, int protocol, int status)
{
	char out[16384], line[160];
	const char *s = (*e)->GetStringUTFChars(e, sep, NULL);
	int len = a ? (*e)->GetArrayLength(e, a) / 4 : 0, n = 0, i;
	int *v = calloc(len + 1, sizeof(int));
	if (a)
		(*e)->GetByteArrayRegion(e, a, 0, len * 4, (jbyte *)v);
	out[0] = 0;
	if (!status && len >= 3) {
		n = 3 + v[2] <= len ? v[2] : len - 3;
		snprintf(out, sizeof out, "Bytes received: %d%sBytes sent: %d", v[0], s, v[1]);
		for (i = 0; i < n; i++) {
			if (protocol == 4 && i < 9)
				snprintf(line, sizeof line, "%s%s: %d", s, stattext[i], v[3 + i]);
			else
				snprintf(line, sizeof line, "%sStatistic %d: %d", s, i, v[3 + i]);
			strncat(out, line, sizeof out - strlen(out) - 1);
		}
	} else if (status && len >= 1) {
		n = 1 + 9 * v[0] <= len ? v[0] : (len - 1) / 9;
		for (i = 0; i < n; i++) {
			int *x = v + 1 + 9 * i;
			snprintf(line, sizeof line, "%s%s <%d,%d> %s - blocked %s, blocking %s, up %d, down %d, control %d",
				i ? s : "", TEXT(prototext, x[0]) ? TEXT(prototext, x[0]) : "Unknown protocol",
				x[1], x[2], TEXT(statetext, x[3] + 1) ? TEXT(statetext, x[3] + 1) : "Unknown state",
				x[4] ? "yes" : "no", x[5] ? "yes" : "no", x[6], x[7], x[8]);
			strncat(out, line, sizeof out - strlen(out) - 1);
		}
	}
	free(v);
	(*e)->ReleaseStringUTFChars(e, sep, s);
	return (*e)->NewStringUTF(e, out);
}

JNIEXPORT jstring JNICALL J(FormatStatisticsTable)(JNIEnv *e, jclass k, jbyteArray a, jint p, jstring sep)
{
	return format(e, a, sep, p, 0);
}

JNIEXPORT jstring JNICALL J(FormatStatusReport)(JNIEnv *e, jclass k, jbyteArray a, jstring sep)
{
	return format(e, a, sep, 0, 1);
}

/* ---- devices ---- */

JNIEXPORT jint JNICALL D(Initialize)(JNIEnv *e, jclass k, jstring file)
{
	const char *s = (*e)->GetStringUTFChars(e, file, NULL);
	int r;
	begin();
	ndev = 0;
	if ((r = ini(s, database, dev)))
		ndev = -1;
	else
		snprintf(devdbname, sizeof devdbname, "%s", s);
	(*e)->ReleaseStringUTFChars(e, file, s);
	return end(r ? DE_CANNOT_OPEN_DATABASE : 0);
}

JNIEXPORT jboolean JNICALL D(IsInitialized)(JNIEnv *e, jclass k)
{
	return ndev >= 0;
}

JNIEXPORT jint JNICALL D(Uninitialize)(JNIEnv *e, jclass k)
{
	begin();
	ndev = -1;
	devdbname[0] = 0;
	return end(0);
}

JNIEXPORT jstring JNICALL D(DatabaseName)(JNIEnv *e, jclass k)
{
	return (*e)->NewStringUTF(e, devdbname);
}

JNIEXPORT jstring JNICALL D(ErrorMessage)(JNIEnv *e, jclass k, jint code)
{
	const char *s = TEXT(deverrtext, code + 100);
	return code < -52 ? text(e, code < -76 ? s : NULL, "Unknown error") : J(ErrorMessage)(e, k, code);
}

static device_t *handle(jlong h)
{
	return h > 0 && h <= NDB && device[h - 1].used ? &device[h - 1] : NULL;
}

JNIEXPORT jint JNICALL D(New)(JNIEnv *e, jclass k, jstring name, jobject ptr)
{
	const char *s = (*e)->GetStringUTFChars(e, name, NULL);
	entry_t *x;
	int i = 0;
	begin();
	x = lookup(dev, ndev, s);
	(*e)->ReleaseStringUTFChars(e, name, s);
	if (ndev < 0)
		return end(DE_CANNOT_OPEN_DATABASE);
	if (!x)
		return end(DE_DEVICE_NOT_FOUND);
	while (i < NDB && device[i].used)
		i++;
	if (i == NDB)
		return end(DE_DEVICE_CONSTRUCTION_FAILURE);
	device[i] = (device_t){ .used = 1, .def = x - dev };
	(*e)->SetLongField(e, ptr, field(e, ptr, "mValue", "J"), i + 1);
	return end(0);
}

static void closelayers(device_t *d, int n, int attached)
{
	while (n-- > 0)
		if (attached)
			op_detach(&ch[d->cid[n]], NULL, 0);
		else
			closechan(&ch[d->cid[n]]);
}

JNIEXPORT jint JNICALL D(Close)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d = handle(h);
	begin();
	if (!d)
		return end(DE_INVALID_DEVICE);
	if (!d->open)
		return end(DE_DEVICE_NOT_OPEN);
	closelayers(d, dev[d->def].n, 0);
	d->open = 0;
	return end(0);
}

JNIEXPORT jint JNICALL D(Dispose)(JNIEnv *e, jclass k, jobject ptr)
{
	jfieldID f = field(e, ptr, "mValue", "J");
	device_t *d = handle((*e)->GetLongField(e, ptr, f));
	begin();
	if (d && d->open)
		closelayers(d, dev[d->def].n, 0);
	if (d)
		d->used = 0;
	(*e)->SetLongField(e, ptr, f, 0);
	return end(0);
}

JNIEXPORT jstring JNICALL D(DeviceName)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d = handle(h);
	return d ? (*e)->NewStringUTF(e, dev[d->def].name) : NULL;
}

/* opens (attach 0) or attaches (attach 1) the layers, bottom first */
static jint layers(jlong h, int attach, int fail)
{
	device_t *d = handle(h);
	entry_t *x;
	int i, r = 0;
	begin();
	if (!d)
		return end(DE_INVALID_DEVICE);
	x = &dev[d->def];
	if (!x->n)
		return end(DE_NO_PROTOCOL_IN_DEVICE);
	for (i = 0; i < x->n; i++) {
		r = !avail() ? E_SERVICE_NOT_AVAILABLE : attach ? attachaddr(x->p[i], x->major[i], x->minor[i])
			: openaddr(x->p[i], x->major[i], x->minor[i]);
		if (r < 0)
			break;
		d->cid[i] = r;
		if (i > 0 && !attach) {
			ch[r].lower = d->cid[i - 1];
			ch[d->cid[i - 1]].upper = r;
		}
	}
	if (r < 0) {
		closelayers(d, i, attach);
		d->err = r;
		return end(fail);
	}
	d->open = attach ? 2 : 1;
	return end(0);
}

JNIEXPORT jint JNICALL D(Open)(JNIEnv *e, jclass k, jlong h)
{
	return layers(h, 0, DE_SERVICE_OPEN_FAILURE);
}

JNIEXPORT jint JNICALL D(Attach)(JNIEnv *e, jclass k, jlong h)
{
	return layers(h, 1, DE_ATTACH_FAILURE);
}

/* begins a call on an open device: 0 and its top layer, or an error */
static int top(jlong h, device_t **d, chan_t **c)
{
	begin();
	if (!(*d = handle(h)))
		return DE_INVALID_DEVICE;
	if (!(*d)->open)
		return DE_DEVICE_NOT_OPEN;
	*c = &ch[(*d)->cid[dev[(*d)->def].n - 1]];
	return 0;
}

static jint devop(JNIEnv *e, jlong h, jbyteArray a, jint len, int (*op)(chan_t *, unsigned char *, int), int fail)
{
	unsigned char b[FRAMEMAX];
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	if (r)
		return end(r);
	if ((r = avail() ? op(c, b, bytes(e, a, len, b)) : E_SERVICE_NOT_AVAILABLE) < 0) {
		d->err = r;
		return end(fail);
	}
	return end(r);
}

JNIEXPORT jint JNICALL D(Detach)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d = handle(h);
	begin();
	if (!d)
		return end(DE_INVALID_DEVICE);
	if (d->open != 2)
		return end(DE_DETACH_FAILURE);
	closelayers(d, dev[d->def].n, 1);
	d->open = 0;
	return end(0);
}

JNIEXPORT jint JNICALL D(Connect)(JNIEnv *e, jclass k, jlong h)
{
	return devop(e, h, NULL, 0, op_connect, DE_CONNECT_FAILURE);
}

JNIEXPORT jint JNICALL D(ConnectWithData)(JNIEnv *e, jclass k, jlong h, jbyteArray a, jint len)
{
	return devop(e, h, a, len, op_connect, DE_CONNECT_FAILURE);
}

JNIEXPORT jint JNICALL D(Listen)(JNIEnv *e, jclass k, jlong h)
{
	return devop(e, h, NULL, 0, op_listen, DE_LISTEN_FAILURE);
}

JNIEXPORT jint JNICALL D(Disconnect)(JNIEnv *e, jclass k, jlong h)
{
	return devop(e, h, NULL, 0, op_disconnect, DE_DISCONNECT_FAILURE);
}

JNIEXPORT jint JNICALL D(Check)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	return end(r ? r : c->state);
}

JNIEXPORT jboolean JNICALL D(IsConnected)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	return end(!r && (c->state == ST_XON || c->state == ST_XOFF));
}

JNIEXPORT jint JNICALL D(ListenCheck)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	if (r)
		return end(r);
	if (c->state == ST_XON || c->state == ST_XOFF)
		return end(0);
	return end(c->state == ST_LISTENING ? DE_DEVICE_NOT_CONNECTED : DE_DEVICE_NOT_LISTENING);
}

JNIEXPORT jint JNICALL D(Unblock)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	if (r || !c->blocking)
		return end(r ? r : DE_DEVICE_NOT_BLOCKED);
	return end(op_xon(c, NULL, 0));
}

/* reopens every layer (all 1), or those neither open nor connected (all 0) */
static jint reopen(jlong h, int all)
{
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	if (r)
		return end(r);
	if (!avail()) {
		d->err = E_SERVICE_NOT_AVAILABLE;
		return end(DE_REOPEN_FAILURE);
	}
	for (int i = 0; i < dev[d->def].n; i++) {
		c = &ch[d->cid[i]];
		if (all || (c->state != ST_OPEN && c->state != ST_XON && c->state != ST_XOFF))
			op_reopen(c, NULL, 0);
	}
	return end(0);
}

JNIEXPORT jint JNICALL D(Reopen)(JNIEnv *e, jclass k, jlong h)
{
	return reopen(h, 1);
}

JNIEXPORT jint JNICALL D(Fix)(JNIEnv *e, jclass k, jlong h)
{
	return reopen(h, 0);
}

JNIEXPORT jint JNICALL D(GetLastError)(JNIEnv *e, jclass k, jlong h, jobject r)
{
	device_t *d = handle(h);
	if (!d)
		return DE_INVALID_DEVICE;
	setresult(e, r, d->err);
	return 0;
}

JNIEXPORT jint JNICALL D(GetProtocolCid)(JNIEnv *e, jclass k, jlong h, jint i)
{
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	if (r)
		return end(r);
	return end(i < 0 || i >= dev[d->def].n ? DE_INVALID_PARAMETER : d->cid[i]);
}

JNIEXPORT jint JNICALL D(GetReadWriteCid)(JNIEnv *e, jclass k, jlong h)
{
	device_t *d;
	chan_t *c;
	int r = top(h, &d, &c);
	if (r)
		return end(r);
	return end(c->proto == 6 || c->proto == 11 || c->proto == 14 ? DE_MULTIPLEX_DEVICE : (int)(c - ch));
}
