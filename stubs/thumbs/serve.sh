#!/bin/bash
# Stand-in for the thumbnail CDN thumbs.example, a server that can't be had here: starts Debian's
# nginx with nginx.conf beside this file, after making a new self-signed certificate for
# thumbs.example and the trust store tls/trust.p12 (password changeit) that the JVM is given.
#   serve.sh start | serve.sh stop | serve.sh COMMAND...  (start, run COMMAND, stop; COMMAND's code)
here=$PWD
cd "$(dirname "$0")"
stop() { [ -f tls/nginx.pid ] && kill "$(cat tls/nginx.pid)" && sleep 0.2; rm -f tls/nginx.pid; }
start() {
  stop
  mkdir -p tls && rm -f tls/*
  openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=thumbs.example \
    -addext subjectAltName=DNS:thumbs.example -keyout tls/key.pem -out tls/cert.pem 2>/dev/null &&
    keytool -importcert -noprompt -alias thumbs -file tls/cert.pem -keystore tls/trust.p12 \
      -storetype PKCS12 -storepass changeit >/dev/null 2>&1 &&
    nginx -p "$PWD/" -c nginx.conf
}
case "$1" in
  start) start ;;
  stop) stop ;;
  *) start || exit 1; (cd "$here" && "$@"); rc=$?; stop; exit $rc ;;
esac
