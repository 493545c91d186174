/*
 * The native panel writer: the root daemon that writes the main panel's backlight node.
 *
 *   lumacurve-panel --panel --node PATH --socket SOCK --engine PID [--control-center]
 *     Holds the node for the brightness engine (pid PID): while the engine's raw lease
 *     (RAW_LEASE, "v1 <engine pid> <session> <expiry uptime ms> <target> <active>") is active and
 *     unexpired, writes its target to the node and records "v1 <pid> <session> <target> <uptime
 *     ms>" in RAW_HEALTH. Control-center sessions ("cc_...") are taken only with
 *     --control-center. Answers "STATUS" on the unix socket SOCK with
 *     {"armed","control_center_listener","pid","engine_pid","node"}. Exits when the engine does.
 *   lumacurve-panel --outdoor --node PATH [--fold-ids=a,b,...]
 *     While the outdoor lease (OUTDOOR_LEASE, "v2|v3 <pid> <expiry uptime ms> <level> <active>
 *     [physical]") is active and unexpired, writes its level (0, or above the node's maximum: that
 *     maximum) to the node, restoring the node's own value after; records
 *     {"pid","fold_route","fold_ids","held","reason"} in outdoor-node-health.json beside this
 *     program. A failed write or a changed node ends it.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define RAW_LEASE "/data/system/lumacurve-raw-panel-lease"
#define RAW_HEALTH "/data/system/lumacurve-raw-panel-health"
#define OUTDOOR_LEASE "/data/system/hyperlux-outdoor-node-lease"

static volatile sig_atomic_t stopping;
static void stop(int signal) { (void) signal; stopping = 1; }

static long long uptime_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static int read_text(const char *path, char *buffer, size_t size) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -1;
    ssize_t count = read(fd, buffer, size - 1);
    close(fd);
    if (count < 0) return -1;
    buffer[count] = 0;
    return 0;
}

static int write_node(const char *node, int value) {
    char text[16];
    int fd = open(node, O_WRONLY | O_CLOEXEC);
    if (fd < 0) return -1;
    int length = snprintf(text, sizeof text, "%d\n", value);
    int ok = write(fd, text, length) == length;
    close(fd);
    return ok ? 0 : -1;
}

/* Replaces path by a file holding text, so readers see the old or the new record whole. */
static void publish(const char *path, const char *text) {
    char temporary[4096];
    snprintf(temporary, sizeof temporary, "%s.new", path);
    int fd = open(temporary, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    if (fd < 0) return;
    int ok = write(fd, text, strlen(text)) == (ssize_t) strlen(text);
    close(fd);
    if (ok) rename(temporary, path); else unlink(temporary);
}

static int alive(int pid) { return pid > 0 && (kill(pid, 0) == 0 || errno == EPERM); }

static int panel(const char *node, const char *socket_path, int engine, int listener) {
    struct sockaddr_un address = {.sun_family = AF_UNIX};
    if (strlen(socket_path) >= sizeof address.sun_path) return 2;
    strcpy(address.sun_path, socket_path);
    unlink(socket_path);
    int server = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (server < 0 || bind(server, (struct sockaddr *) &address, sizeof address) != 0
            || chmod(socket_path, 0600) != 0 || listen(server, 4) != 0) {
        perror("socket");
        return 1;
    }
    int armed = 0, written = -1;
    while (!stopping && alive(engine)) {
        char lease[256], session[96];
        int pid, target, active;
        long long expiry;
        armed = read_text(RAW_LEASE, lease, sizeof lease) == 0
                && sscanf(lease, "v1 %d %95s %lld %d %d", &pid, session, &expiry, &target, &active) == 5
                && pid == engine && active && expiry > uptime_ms() && target >= 0
                && (listener || strncmp(session, "cc_", 3) != 0);
        if (armed) {
            if (target != written && write_node(node, target) != 0) {
                perror("write");
                return 1;
            }
            written = target;
            char health[256];
            snprintf(health, sizeof health, "v1 %d %s %d %lld\n", getpid(), session, target, uptime_ms());
            publish(RAW_HEALTH, health);
        } else {
            written = -1;
        }
        struct pollfd wait = {.fd = server, .events = POLLIN};
        if (poll(&wait, 1, 100) == 1) {
            int client = accept(server, NULL, NULL);
            if (client < 0) continue;
            char command[64] = {0}, reply[4096];
            struct timeval limit = {.tv_sec = 1};
            setsockopt(client, SOL_SOCKET, SO_RCVTIMEO, &limit, sizeof limit);
            ssize_t count = read(client, command, sizeof command - 1);
            if (count > 0 && strncmp(command, "STATUS", 6) == 0) {
                snprintf(reply, sizeof reply, "{\"armed\":%s,\"control_center_listener\":%s,"
                        "\"pid\":%d,\"engine_pid\":%d,\"node\":\"%s\"}\n", armed ? "true" : "false",
                        listener ? "true" : "false", getpid(), engine, node);
            } else {
                snprintf(reply, sizeof reply, "{\"error\":\"unknown command\"}\n");
            }
            if (write(client, reply, strlen(reply)) < 0) perror("reply");
            close(client);
        }
    }
    unlink(socket_path);
    return 0;
}

static int outdoor(const char *node, const char *folds, const char *health_path) {
    struct stat identity, now;
    if (stat(node, &identity) != 0) return 1;
    char own[32] = "", record[512];
    const char *reason = "running";
    int held = 0, result = 0;
    const char *slash = strrchr(node, '/');
    char limit[4200], text[32] = "";
    snprintf(limit, sizeof limit, "%.*s/max_brightness", slash ? (int) (slash - node) : 0, node);
    int maximum = read_text(limit, text, sizeof text) == 0 ? atoi(text) : 0;
    while (!stopping) {
        char lease[256], version[4];
        int pid, level, active, fields;
        long long expiry, physical = 0;
        fields = read_text(OUTDOOR_LEASE, lease, sizeof lease) == 0
                ? sscanf(lease, "%3s %d %lld %d %d %lld", version, &pid, &expiry, &level, &active, &physical) : 0;
        if (fields >= 5 && maximum > 0 && (level == 0 || level > maximum)) level = maximum;
        int want = fields >= 5 && active && expiry > uptime_ms() && alive(pid) && level > 0;
        if (want && *folds) {
            /* A folding device's node serves only the physical displays named at start. */
            char id[24];
            snprintf(id, sizeof id, "%lld", physical);
            const char *at = strstr(folds, id);
            size_t length = strlen(id);
            want = fields == 6 && at && (at == folds || at[-1] == ',') && (at[length] == 0 || at[length] == ',');
        }
        if (stat(node, &now) != 0 || now.st_ino != identity.st_ino || now.st_dev != identity.st_dev) {
            reason = "node_changed"; result = 1; break;
        }
        if (want && !held && read_text(node, own, sizeof own) != 0) { reason = "write_failed"; result = 1; break; }
        if (want || held) {
            if (write_node(node, want ? level : atoi(own)) != 0) { reason = "write_failed"; result = 1; break; }
            held = want;
        }
        snprintf(record, sizeof record, "{\"pid\":%d,\"fold_route\":%s,\"fold_ids\":\"%s\",\"held\":%s,\"reason\":\"%s\"}",
                getpid(), *folds ? "true" : "false", folds, held ? "true" : "false", reason);
        publish(health_path, record);
        usleep(100000);
    }
    if (held) write_node(node, atoi(own));
    snprintf(record, sizeof record, "{\"pid\":0,\"fold_route\":%s,\"fold_ids\":\"%s\",\"held\":false,\"reason\":\"%s\"}",
            *folds ? "true" : "false", folds, stopping ? "stopped" : reason);
    publish(health_path, record);
    return result;
}

int main(int argc, char **argv) {
    const char *node = NULL, *socket_path = NULL, *folds = "";
    int engine = 0, listener = 0, outdoor_mode = 0;
    for (int i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "--node") && i + 1 < argc) node = argv[++i];
        else if (!strcmp(argv[i], "--socket") && i + 1 < argc) socket_path = argv[++i];
        else if (!strcmp(argv[i], "--engine") && i + 1 < argc) engine = atoi(argv[++i]);
        else if (!strcmp(argv[i], "--control-center")) listener = 1;
        else if (!strcmp(argv[i], "--outdoor")) outdoor_mode = 1;
        else if (!strncmp(argv[i], "--fold-ids=", 11)) folds = argv[i] + 11;
        else if (strcmp(argv[i], "--panel")) { fprintf(stderr, "unknown argument %s\n", argv[i]); return 2; }
    }
    signal(SIGTERM, stop);
    signal(SIGINT, stop);
    signal(SIGPIPE, SIG_IGN);
    if (!node) { fprintf(stderr, "--node is required\n"); return 2; }
    if (outdoor_mode) {
        char health[4200], self[4096];
        ssize_t length = readlink("/proc/self/exe", self, sizeof self - 1);
        if (length <= 0) return 1;
        self[length] = 0;
        *strrchr(self, '/') = 0;
        snprintf(health, sizeof health, "%s/outdoor-node-health.json", self);
        return outdoor(node, folds, health);
    }
    if (!socket_path || engine <= 0) { fprintf(stderr, "--socket and --engine are required\n"); return 2; }
    return panel(node, socket_path, engine, listener);
}
