#!/usr/bin/env python3
"""Stand-in for Gradle's version service, for tests and the example only: it can't be reached here.

Serves GET /versions/current as JSON {"version": VERSION, "downloadUrl": ...} for the version given
on the command line; any other path answers 404.

Usage: gradle_versions.py PORT VERSION   (listens on 127.0.0.1:PORT)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        if self.path != "/versions/current":
            self.send_error(404)
            return
        version = self.server.version
        data = json.dumps({
            "version": version,
            "downloadUrl": "http://127.0.0.1:%d/distributions/gradle-%s-bin.zip" % (self.server.server_port, version),
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.version = sys.argv[2]
    server.serve_forever()
