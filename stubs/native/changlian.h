/*
 * Stand-in for the native proxy core (libchanglian.so), built for Android and not to be had here:
 * the core's state and answers behind a small C API. It moves no traffic.
 */
#ifndef CHANGLIAN_H
#define CHANGLIAN_H

#include <stddef.h>

/* 0 on success; otherwise error holds the error text. */
int changlian_preheat(const char *work_dir, char *error, size_t size);
int changlian_start(const char *config, int tun_fd, const char *tun_address, char *error, size_t size);
void changlian_stop(void);
/* 0 with the JSON in out, or -1 when the core is not running. */
int changlian_status(char *out, size_t size);
int changlian_guardian(char *out, size_t size);
void changlian_acknowledge_reconnect(void);

#endif
