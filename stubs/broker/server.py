#!/usr/bin/env python3
"""Broker replacement for local runs and tests (Python 3 with Debian's python3-cryptography).

A working, in-memory stand-in for the app's broker (AppProperties.Broker.PRIMARY_HOST). It relays the
encrypted envelopes between the devices of a network for real, with the paths and fields of the app's
broker clients (data/exchange, data/linking, data/support, app/config):

  GET  /api/health                                         API version metadata (1.0 on path v1)
  GET  /api/v1/config                                      exchange tuning ({"exchange": {...}})
  GET  /api/v1/capacity                                    {"outbound_batch_size": N}
  POST /api/v1/networks                                    register network + device (signed)
  POST /api/v1/networks/{id}/smoke                         signed smoke check
  POST /api/v1/networks/{id}/envelopes                     publish one envelope
  GET  /api/v1/networks/{id}/envelopes?deviceId&limit&pageToken   poll (others' unacked envelopes)
  POST /api/v1/networks/{id}/envelopes/{key}/ack?deviceId  acknowledge
  GET  /api/v1/networks/{id}/entitlement                   billing stand-in: unpaid
  POST /api/v1/networks/{id}/entitlement/renew             billing stand-in: 402 unless a test set it
  POST /api/v1/support                                     multipart support request, stored as sent

Versioned calls must send a version the health answer supports, else 406. Signatures (SHA256withECDSA,
P-256) are verified with python3-cryptography. Test hooks (only for a test's own calls): POST /_test/reset,
POST /_test/health (JSON that replaces the health answer; {} restores it), POST /_test/entitlement
{"networkId","expires_at"}, GET /_test/state.
"""
import argparse
import base64
import hashlib
import json
import ssl
import threading
import time
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

from cryptography.exceptions import InvalidSignature, UnsupportedAlgorithm
from cryptography.hazmat.primitives import hashes
from cryptography.hazmat.primitives.asymmetric import ec
from cryptography.hazmat.primitives.serialization import load_der_public_key

API_VERSION = "1.0"
HEALTH = {"status": "ok", "apiVersion": API_VERSION, "supportedApiVersions": [API_VERSION],
          "apiPathVersion": "v1", "supportedApiPathVersions": ["v1"], "apiVersions": {"1": ["0"]}}
CONFIG = {"exchange": {
    "outbound_loop_interval_ms": 10000, "expedited_outbound_cycle_ms": 2000, "inbound_loop_interval_ms": 5000,
    "inbound_batch_size": 5, "outbound_batch_size": 5, "outbound_lease_ms": 120000,
    "outbound_backoff_base_ms": 5000, "outbound_backoff_max_ms": 300000, "outbound_backoff_max_exponent": 6,
    "batch_scale_step_1_max_pending": 20, "batch_scale_step_2_max_pending": 40,
    "batch_scale_step_3_max_pending": 80, "batch_scale_step_4_max_pending": 160,
    "batch_scale_step_2_multiplier": 1.33, "batch_scale_step_3_multiplier": 2.67,
    "batch_scale_step_4_multiplier": 5.33, "batch_scale_step_5_multiplier": 10.67}}
MAX_PAYLOAD_LENGTH = 65536
MAX_ID_LENGTH = 128

def verify_signature(public_key_b64, message, signature_b64):
    """SHA256withECDSA over message by the base64 X.509 P-256 public key."""
    try:
        key = load_der_public_key(base64.b64decode(public_key_b64))
        if not (isinstance(key, ec.EllipticCurvePublicKey) and isinstance(key.curve, ec.SECP256R1)):
            return False
        key.verify(base64.b64decode(signature_b64), message, ec.ECDSA(hashes.SHA256()))
        return True
    except (ValueError, TypeError, UnsupportedAlgorithm, InvalidSignature):
        return False


def network_id_for(public_key_b64):
    digest = hashlib.sha256(base64.b64decode(public_key_b64)).digest()[:16]
    return base64.urlsafe_b64encode(digest).decode().rstrip("=")


# ---- state ----------------------------------------------------------------------------------------
lock = threading.Lock()
state = {}


def reset():
    state.clear()
    state.update(networks={}, support=[], health=None, seq=0)


reset()


def new_network(public_key):
    return {"publicKey": public_key, "devices": [], "envelopes": {}, "order": [], "acked": {},
            "entitlement": None}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)

    def send_json(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def read_json(self):
        try:
            return json.loads(self.read_body() or b"{}")
        except ValueError:
            return None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            if path.startswith("/_test/"):
                return self.test_hook(method, path)
            if path == "/api/health" and method == "GET":
                return self.send_json(200, state["health"] or HEALTH)
            if not path.startswith("/api/v1/"):
                return self.send_json(404, {"message": "Not found"})
            version = self.headers.get("X-Noti-Api-Version")
            health = state["health"] or HEALTH
            accepted = health.get("supportedApiVersions", [])
            if version not in accepted:
                self.read_body()
                return self.send_json(406, {"status": "version_incompatible", "apiVersion": health.get("apiVersion"),
                                            "supportedApiVersions": accepted, "apiPathVersion": health.get("apiPathVersion", "v1"),
                                            "supportedApiPathVersions": health.get("supportedApiPathVersions", ["v1"]),
                                            "rejectedApiVersion": version})
            parts = [unquote(p) for p in path[len("/api/v1/"):].split("/")]
            if parts == ["config"] and method == "GET":
                return self.send_json(200, CONFIG)
            if parts == ["capacity"] and method == "GET":
                return self.send_json(200, {"outbound_batch_size": CONFIG["exchange"]["outbound_batch_size"]})
            if parts == ["support"] and method == "POST":
                return self.support()
            if parts == ["networks"] and method == "POST":
                return self.register()
            if len(parts) >= 3 and parts[0] == "networks":
                network = state["networks"].get(parts[1])
                rest = parts[2:]
                if rest == ["entitlement"] and method == "GET":
                    return self.entitlement(parts[1], network)
                if rest == ["entitlement", "renew"] and method == "POST":
                    self.read_json()
                    if network is None or network["entitlement"] is None:
                        return self.send_json(402, {"message": "No subscription is active for this network."})
                    return self.entitlement(parts[1], network)
                if network is None:
                    self.read_body()
                    return self.send_json(404, {"message": "Unknown network"})
                if rest == ["smoke"] and method == "POST":
                    return self.smoke(parts[1], network)
                if rest == ["envelopes"] and method == "POST":
                    return self.publish(parts[1], network)
                if rest == ["envelopes"] and method == "GET":
                    return self.poll(network, query)
                if len(rest) == 3 and rest[0] == "envelopes" and rest[2] == "ack" and method == "POST":
                    self.read_body()
                    return self.ack(network, rest[1], query.get("deviceId", ""))
            self.read_body()
            return self.send_json(404, {"message": "Not found"})

    def test_hook(self, method, path):
        if path == "/_test/reset" and method == "POST":
            self.read_body()
            reset()
            return self.send_json(200, {"status": "ok"})
        if path == "/_test/health" and method == "POST":
            state["health"] = self.read_json() or None
            return self.send_json(200, {"status": "ok"})
        if path == "/_test/entitlement" and method == "POST":
            body = self.read_json() or {}
            network = state["networks"].get(body.get("networkId"))
            if network is None:
                return self.send_json(404, {"message": "Unknown network"})
            network["entitlement"] = {"expires_at": body.get("expires_at")}
            return self.send_json(200, {"status": "ok"})
        if path == "/_test/state" and method == "GET":
            return self.send_json(200, {
                "networks": {nid: {"devices": n["devices"], "envelopes": len(n["order"]),
                                   "acked": {d: sorted(k) for d, k in n["acked"].items()}}
                             for nid, n in state["networks"].items()},
                "support": state["support"]})
        self.read_body()
        return self.send_json(404, {"message": "Not found"})

    def register(self):
        body = self.read_json() or {}
        network_id, public_key = body.get("networkId", ""), body.get("publicKey", "")
        device_id, signature = body.get("deviceId", ""), body.get("signature", "")
        if not (network_id and public_key and device_id and signature):
            return self.send_json(400, {"message": "networkId, publicKey, deviceId and signature are required"})
        try:
            derived = network_id_for(public_key)
        except ValueError:
            return self.send_json(400, {"message": "publicKey is not base64"})
        if derived != network_id:
            return self.send_json(403, {"message": "networkId does not match publicKey"})
        if not verify_signature(public_key, ("%s|%s" % (network_id, device_id)).encode("utf-8"), signature):
            return self.send_json(403, {"message": "Invalid signature"})
        network = state["networks"].get(network_id)
        created = network is None
        if created:
            network = state["networks"][network_id] = new_network(public_key)
        if device_id not in network["devices"]:
            network["devices"].append(device_id)
        return self.send_json(201 if created else 200,
                              {"status": "registered" if created else "already_registered"})

    def smoke(self, network_id, network):
        body = self.read_json() or {}
        device_id = body.get("deviceId", "")
        try:
            envelope = json.loads(body.get("signedEnvelopePayload") or "{}")
        except ValueError:
            return self.send_json(400, {"message": "signedEnvelopePayload is not JSON"})
        if envelope.get("type") != "SMOKE_V1" or envelope.get("networkId") != network_id \
                or envelope.get("deviceId") != device_id:
            return self.send_json(400, {"message": "Envelope does not match this network and device"})
        if device_id not in network["devices"]:
            return self.send_json(403, {"message": "Device is not registered"})
        signing_input = "%s|%s|%s|%s" % (network_id, device_id, envelope.get("nonce"), envelope.get("sentAtMs"))
        if not verify_signature(network["publicKey"], signing_input.encode("utf-8"), envelope.get("signature", "")):
            return self.send_json(403, {"message": "Invalid signature"})
        return self.send_json(200, {"status": "ok"})

    def publish(self, network_id, network):
        raw = self.read_body()
        if len(raw) > 4 * MAX_PAYLOAD_LENGTH:
            return self.send_json(413, {"message": "request entity too large"})
        try:
            body = json.loads(raw)
        except ValueError:
            return self.send_json(400, {"message": "Body is not JSON"})
        key, sender = body.get("envelopeKey") or "", body.get("deviceId") or ""
        payload = body.get("payload") or ""
        if body.get("networkId") not in (None, network_id) or not key or len(key) > MAX_ID_LENGTH:
            return self.send_json(400, {"message": "Invalid networkId or envelopeKey"})
        if sender not in network["devices"]:
            return self.send_json(403, {"message": "Device is not registered in this network"})
        if len(payload) > MAX_PAYLOAD_LENGTH:
            return self.send_json(413, {"message": "payload exceeds maximum length"})
        if key in network["envelopes"]:
            return self.send_json(200, {"status": "duplicate"})
        state["seq"] += 1
        network["envelopes"][key] = {"envelopeKey": key, "senderDeviceId": sender,
                                     "priority": int(body.get("priority", 1)), "payload": payload,
                                     "seq": state["seq"], "receivedAt": int(time.time() * 1000)}
        network["order"].append(key)
        return self.send_json(201, {"status": "accepted"})

    def poll(self, network, query):
        device_id = query.get("deviceId", "")
        if device_id not in network["devices"]:
            return self.send_json(403, {"message": "Device is not registered in this network"})
        acked = network["acked"].get(device_id, set())
        pending = sorted((e for e in network["envelopes"].values()
                          if e["senderDeviceId"] != device_id and e["envelopeKey"] not in acked),
                         key=lambda e: (e["priority"], e["seq"]))
        try:
            limit = max(1, int(query.get("limit", "5")))
            offset = max(0, int(query.get("pageToken") or 0))
        except ValueError:
            return self.send_json(400, {"message": "Invalid limit or pageToken"})
        page = pending[offset:offset + limit]
        stats = {}
        for e in pending:
            stats[str(e["priority"])] = stats.get(str(e["priority"]), 0) + 1
        return self.send_json(200, {
            "items": [{k: e[k] for k in ("envelopeKey", "senderDeviceId", "priority", "payload")} for e in page],
            "nextPageToken": str(offset + limit) if offset + limit < len(pending) else None,
            "queueStatsByPriority": stats})

    def ack(self, network, key, device_id):
        if key not in network["envelopes"] or device_id not in network["devices"]:
            return self.send_json(404, {"message": "Unknown envelope or device"})
        network["acked"].setdefault(device_id, set()).add(key)
        return self.send_json(200, {"status": "acked"})

    def entitlement(self, network_id, network):
        if network is None:
            return self.send_json(404, {"message": "Unknown network"})
        paid = network["entitlement"] or {}
        return self.send_json(200, {"expires_at": paid.get("expires_at"), "device_count": len(network["devices"])})

    def support(self):
        raw = self.read_body()
        message = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + (self.headers.get("Content-Type") or "").encode() + b"\r\n\r\n" + raw)
        if not message.is_multipart():
            return self.send_json(400, {"message": "Expected multipart/form-data."})
        fields, screenshot = {}, None
        for part in message.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name == "screenshot":
                screenshot = part.get_payload(decode=True) or b""
            elif name:
                fields[name] = (part.get_payload(decode=True) or b"").decode("utf-8")
        fields["screenshot_bytes"] = None if screenshot is None else len(screenshot)
        state["support"].append(fields)
        return self.send_json(201, {"status": "received"})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--bind", default="127.0.0.2")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert")
    parser.add_argument("--key")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    if args.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
    print("broker stub on %s:%d" % (args.bind, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
