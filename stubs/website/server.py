#!/usr/bin/env python3
"""Stand-in for the app's website (AppProperties.Site.WEBSITE_URL). The app opens the site's pages in the
browser; the only thing it asks the site itself is GET /api/geo, the visitor's country for the donations
screen ({"country": "<two-letter code>"}). The answer names no country ({}), so that the app's own fallback runs, unless a
test's own call sets one with POST /stub/geo?country=XX (POST /stub/geo with no country puts it back).
Python 3 stdlib only."""
import argparse, json, ssl, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

state = {"country": None}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def _send(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if urlparse(self.path).path == "/api/geo":
            with lock:
                return self._send(200, {"country": state["country"]} if state["country"] else {})
        self._send(404, {"error": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        if url.path == "/stub/geo":
            country = parse_qs(url.query).get("country", [None])[0]
            with lock:
                state["country"] = country
            return self._send(200, {"country": country})
        self._send(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--bind", default="127.0.0.4")
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--cert")
    p.add_argument("--key")
    a = p.parse_args()
    server = ThreadingHTTPServer((a.bind, a.port), Handler)
    if a.cert:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        server.socket = ctx.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
