/*
 * Stand-in for the protocol stack's RPC server, which cannot be had here: it only keeps the
 * clients of fenriria.laygo.ProtocolStackServer company. Usage: laygosrv [port], the port by
 * default LAYGO_PORT (47400). It listens on TCP 127.0.0.1 and answers each client's HELLO, BEAT
 * and BYE lines with OK, printing a line per client that comes, beats and goes; a client silent
 * for 30 seconds is dropped. See the README's "Stand-ins (stubs/)".
 */
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define CLIENTS 64
#define SILENCE 30

int main(int argc, char **argv)
{
	const char *env = getenv("LAYGO_PORT");
	int port = argc > 1 ? atoi(argv[1]) : env && *env ? atoi(env) : 47400;
	struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
	struct pollfd p[CLIENTS + 1];
	time_t heard[CLIENTS + 1];
	char b[256];
	int one = 1, n = 1, i, len;

	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	p[0].fd = socket(AF_INET, SOCK_STREAM, 0);
	p[0].events = POLLIN;
	setsockopt(p[0].fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(p[0].fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(p[0].fd, 8) < 0) {
		perror("laygosrv");
		return 1;
	}
	setvbuf(stdout, NULL, _IOLBF, 0);
	printf("laygosrv listening on 127.0.0.1:%d\n", port);
	for (;;) {
		poll(p, n, 1000);
		if (p[0].revents & POLLIN && n <= CLIENTS) {
			p[n].fd = accept(p[0].fd, NULL, NULL);
			p[n].events = POLLIN;
			p[n].revents = 0;
			heard[n++] = time(NULL);
		}
		for (i = 1; i < n; i++) {
			len = 0;
			if (p[i].revents & (POLLIN | POLLHUP | POLLERR) && (len = read(p[i].fd, b, sizeof b - 1)) > 0) {
				b[len] = 0;
				b[strcspn(b, "\r\n")] = 0;
				heard[i] = time(NULL);
				if (!strcmp(b, "HELLO"))
					printf("client %d comes\n", p[i].fd);
				else if (!strcmp(b, "BEAT"))
					printf("client %d beats\n", p[i].fd);
				else if (!strcmp(b, "BYE"))
					printf("client %d goes\n", p[i].fd);
				if (write(p[i].fd, "OK\n", 3) == 3 && strcmp(b, "BYE"))
					continue;
			} else if (!(p[i].revents & (POLLIN | POLLHUP | POLLERR)) && time(NULL) - heard[i] < SILENCE)
				continue;
			if (len <= 0)
				printf("client %d dropped\n", p[i].fd);
			close(p[i].fd);
			p[i--] = p[--n];
			heard[i + 1] = heard[n];
		}
	}
}
