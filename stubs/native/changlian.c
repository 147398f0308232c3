/*
 * Stand-in for the native proxy core (libchanglian.so): see changlian.h.
 */
#include "changlian.h"

#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_RETRIES 5

static int running, tun = -1, failures, needs_full_reconnect;
static time_t started_at;
static char address[64], profile[256];

int changlian_preheat(const char *work_dir, char *error, size_t size) {
    char path[4096];
    struct stat st;
    snprintf(path, sizeof path, "%s/core/geoip.dat", work_dir);
    if (stat(path, &st) != 0 || st.st_size == 0) {
        snprintf(error, size, "geodata missing or empty: %s", path);
        return -1;
    }
    return 0;
}

/* Where the JSON string whose text starts at p ends: its closing quote. */
static const char *string_end(const char *p) {
    while (*p && *p != '"') {
        p += (*p == '\\' && p[1]) ? 2 : 1;
    }
    return p;
}

/* The config's top-level profile value, kept as JSON string text: "profile":"X" at the top level
 * of a JSON object, or a line profile: X in YAML; "" when there is none. */
static void find_profile(const char *config) {
    const char *p = config + strspn(config, " \t\r\n");
    profile[0] = 0;
    if (*p != '{') {
        for (p = config; p; p = strchr(p, '\n')) {
            p += *p == '\n';
            if (strncmp(p, "profile:", 8) == 0) {
                p += 8 + strspn(p + 8, " \t\"'");
                int n = (int) strcspn(p, "\"'\\\r\n#");
                while (n > 0 && (p[n - 1] == ' ' || p[n - 1] == '\t')) {
                    n--;
                }
                snprintf(profile, sizeof profile, "%.*s", n, p);
                return;
            }
        }
        return;
    }
    for (int depth = 0; *p;) {
        if (*p != '"') {
            depth += (*p == '{' || *p == '[') - (*p == '}' || *p == ']');
            p++;
            continue;
        }
        const char *key = p + 1;
        p = string_end(key);
        int is_profile = depth == 1 && p - key == 7 && strncmp(key, "profile", 7) == 0;
        p += *p == '"';
        const char *value = p + strspn(p, " \t\r\n");
        if (is_profile && *value == ':') {
            value += 1 + strspn(value + 1, " \t\r\n");
            if (*value == '"') {
                snprintf(profile, sizeof profile, "%.*s", (int) (string_end(value + 1) - value - 1), value + 1);
            }
            return;
        }
    }
}

int changlian_start(const char *config, int tun_fd, const char *tun_address, char *error, size_t size) {
    if (config[0] == 0) {
        snprintf(error, size, "empty config");
        return -1;
    }
    if (fcntl(tun_fd, F_GETFD) == -1) {
        snprintf(error, size, "invalid tun fd %d", tun_fd);
        return -1;
    }
    find_profile(config);
    snprintf(address, sizeof address, "%s", tun_address);
    tun = tun_fd;
    started_at = time(NULL);
    failures = needs_full_reconnect = 0;
    running = 1;
    return 0;
}

void changlian_stop(void) {
    running = failures = needs_full_reconnect = 0;
    tun = -1;
    address[0] = profile[0] = 0;
}

int changlian_status(char *out, size_t size) {
    if (!running) {
        return -1;
    }
    snprintf(out, size,
             "{\"running\":true,\"core\":\"ChanglianCore\",\"active_profile\":\"%s\",\"exit_ip\":\"\","
             "\"uptime_sec\":%ld,\"error\":null}",
             profile, (long) (time(NULL) - started_at));
    return 0;
}

/* Each query checks that the TUN descriptor is still open; MAX_RETRIES failures in a row ask for
 * a full reconnect. */
int changlian_guardian(char *out, size_t size) {
    if (!running) {
        return -1;
    }
    if (fcntl(tun, F_GETFD) != -1) {
        failures = 0;
    } else if (++failures >= MAX_RETRIES) {
        needs_full_reconnect = 1;
    }
    snprintf(out, size,
             "{\"state\":\"%s\",\"needs_full_reconnect\":%s,\"consecutive_failures\":%d,\"max_retries\":%d}",
             failures ? "reconnecting" : "connected", needs_full_reconnect ? "true" : "false", failures,
             MAX_RETRIES);
    return 0;
}

void changlian_acknowledge_reconnect(void) {
    needs_full_reconnect = failures = 0;
}
