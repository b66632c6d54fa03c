#!/usr/bin/env python3
"""Stand-in for the app's translator server (AppProperties.Translator.PRIMARY_HOST).

Real translation can't be had here, so /translation/translate answers a marked copy of each English
text ("[de] Settings"), keeping its {placeholders}. The rest follows the app's TranslatorClient and
TranslatorDeviceAuth:
  POST /api/v1/auth/challenge  {deviceId, publicKey (base64 X.509 EC P-256), packageName}
                               -> {challengeId, challenge, expiresInSeconds}
  POST /api/v1/auth/token      {challengeId, signature (base64 DER SHA256withECDSA over the challenge)}
                               -> {accessToken, tokenType, expiresInSeconds}; the signature is verified
                               (python3-cryptography)
  GET  /api/v1/translation/languages              -> {languages: [{tag, displayName, priority}]}
  POST /api/v1/translation/translate     (Bearer) -> {provider, items: [{key, translatedText}]}
  POST /api/v1/translation/invalidate    (Bearer) -> {} (recorded)
  POST /api/v1/translation/user-variant  (Bearer) -> {} (recorded)
  GET  /api/health                                -> the translator health payload
Every /api/v1 request must carry an accepted X-Noti-Api-Version, else 406 with the rejection payload.
For tests only: GET /stub/log (recorded invalidations and user variants), POST /stub/config
{"acceptedApiVersions": [...], "dropPlaceholders": bool} and POST /stub/reset.
usage: server.py --bind ADDR --port 443 --cert PEM --key PEM
"""
import argparse
import base64
import json
import re
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from cryptography.exceptions import InvalidSignature, UnsupportedAlgorithm
from cryptography.hazmat.primitives import hashes
from cryptography.hazmat.primitives.asymmetric import ec
from cryptography.hazmat.primitives.serialization import load_der_public_key

SERVICE_VERSION = "0.1.0"
API_VERSIONS = {"1": ["0", "1"]}
SUPPORTED_VERSIONS = ["0.1"]
DEFAULT_ACCEPTED = SUPPORTED_VERSIONS + ["%s.%s" % (major, minor) for major, minors in API_VERSIONS.items() for minor in minors]
LANGUAGES = [
    {"tag": "de", "displayName": "German", "priority": 1},
    {"tag": "fr", "displayName": "French", "priority": 2},
    {"tag": "es", "displayName": "Spanish", "priority": 3},
    {"tag": "pt-BR", "displayName": "Portuguese", "priority": 4},
    {"tag": "zh-CN", "displayName": "Chinese (Simplified)", "priority": 5},
    {"tag": "en", "displayName": "English", "priority": 0},
]
PLACEHOLDER = re.compile(r"\{[^{}]+\}")

lock = threading.Lock()
state = {}


def p256_key(public_key_b64):
    """The base64 X.509 public key if it is an EC P-256 key, else None."""
    try:
        key = load_der_public_key(base64.b64decode(public_key_b64))
    except (ValueError, TypeError, UnsupportedAlgorithm):
        return None
    return key if isinstance(key, ec.EllipticCurvePublicKey) and isinstance(key.curve, ec.SECP256R1) else None


def reset():
    with lock:
        state.update(challenges={}, tokens={}, log=[], accepted=list(DEFAULT_ACCEPTED), drop_placeholders=False)


reset()

# ---- translation ----
def marked_copy(target, text, drop_placeholders):
    copy = "[%s] %s" % (target, text)
    return PLACEHOLDER.sub("", copy) if drop_placeholders else copy


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    # Headers and body go out in two writes: without TCP_NODELAY each reply waits ~40 ms for a delayed ACK.
    disable_nagle_algorithm = True

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

    def reply(self, status, payload):
        body = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def version_rejected(self):
        version = (self.headers.get("X-Noti-Api-Version") or "").strip()
        with lock:
            accepted = list(state["accepted"])
        if version in accepted:
            return False
        self.reply(406, {"status": "version_incompatible", "supportedApiVersions": accepted,
                         "rejectedApiVersion": version})
        return True

    def authorized(self):
        header = self.headers.get("Authorization") or ""
        token = header[len("Bearer "):].strip() if header.startswith("Bearer ") else ""
        with lock:
            expires = state["tokens"].get(token)
        if expires is None or expires < time.time():
            self.reply(401, {"error": "unauthorized"})
            return False
        return True

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/api/health":
            return self.reply(200, {"status": "ok", "apiVersion": SUPPORTED_VERSIONS[0],
                                    "supportedApiVersions": SUPPORTED_VERSIONS, "apiVersions": API_VERSIONS,
                                    "serviceVersion": SERVICE_VERSION})
        if path == "/stub/log":
            with lock:
                return self.reply(200, {"log": list(state["log"])})
        if path.startswith("/api/v1/") and self.version_rejected():
            return None
        if path == "/api/v1/translation/languages":
            return self.reply(200, {"languages": LANGUAGES})
        return self.reply(404, {"error": "not found"})

    def do_POST(self):
        path = self.path.split("?")[0]
        data = self.body()
        if data is None:
            return self.reply(400, {"error": "invalid JSON"})
        if path == "/stub/reset":
            reset()
            return self.reply(200, {})
        if path == "/stub/config":
            with lock:
                if "acceptedApiVersions" in data:
                    state["accepted"] = list(data["acceptedApiVersions"] or DEFAULT_ACCEPTED)
                if "dropPlaceholders" in data:
                    state["drop_placeholders"] = bool(data["dropPlaceholders"])
            return self.reply(200, {})
        if not path.startswith("/api/v1/"):
            return self.reply(404, {"error": "not found"})
        if self.version_rejected():
            return None
        route = path[len("/api/v1"):]
        if route == "/auth/challenge":
            if not data.get("deviceId") or not data.get("publicKey"):
                return self.reply(400, {"error": "deviceId and publicKey required"})
            key = p256_key(data["publicKey"])
            if key is None:
                return self.reply(400, {"error": "publicKey is not an EC P-256 key"})
            challenge_id, challenge = secrets.token_hex(8), secrets.token_urlsafe(24)
            with lock:
                state["challenges"][challenge_id] = (challenge, key, time.time() + 120)
            return self.reply(200, {"challengeId": challenge_id, "challenge": challenge, "expiresInSeconds": 120})
        if route == "/auth/token":
            with lock:
                entry = state["challenges"].pop(data.get("challengeId") or "", None)
            if entry is None or entry[2] < time.time():
                return self.reply(401, {"error": "unknown or expired challenge"})
            challenge, key, _ = entry
            try:
                key.verify(base64.b64decode(data.get("signature") or ""), challenge.encode("utf-8"),
                           ec.ECDSA(hashes.SHA256()))
            except (ValueError, TypeError, InvalidSignature):
                return self.reply(401, {"error": "bad signature"})
            token = secrets.token_urlsafe(32)
            with lock:
                state["tokens"][token] = time.time() + 3600
            return self.reply(200, {"accessToken": token, "tokenType": "Bearer", "expiresInSeconds": 3600})
        if route not in ("/translation/translate", "/translation/invalidate", "/translation/user-variant"):
            return self.reply(404, {"error": "not found"})
        if not self.authorized():
            return None
        target = data.get("targetLanguageTag")
        items = data.get("items")
        if not target or not isinstance(items, list) or not data.get("applicationCode"):
            return self.reply(400, {"error": "targetLanguageTag, applicationCode and items required"})
        if route == "/translation/translate":
            with lock:
                drop = state["drop_placeholders"]
            return self.reply(200, {"provider": "stub", "items": [
                {"key": item.get("key"), "translatedText": marked_copy(target, item.get("baseTextEn") or "", drop)}
                for item in items]})
        with lock:
            state["log"].append({"path": route, "body": data})
        return self.reply(200, {})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--bind", default="127.0.0.3")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("translator stub on https://%s:%d" % (args.bind, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
