#!/usr/bin/env python3
"""Stand-in for GitLab's REST API v4, for tests and the example only: GitLab can't be reached here.

Serves only repository tags, kept in memory per project:
  POST /api/v4/projects/{id}/repository/tags  (form or JSON: tag_name, ref) -> 201 and the tag as JSON,
                                               400 when the tag exists or a field is missing
  GET  /api/v4/projects/{id}/repository/tags  -> 200 and the project's tags as JSON
Every request needs the header PRIVATE-TOKEN with the token it was started with, else 401.

Usage: gitlab_api.py PORT TOKEN   (listens on 127.0.0.1:PORT)
"""
import json
import re
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TAGS_PATH = re.compile(r"^/api/v4/projects/([^/]+)/repository/tags$")
tags = {}


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def project_tags(self):
        match = TAGS_PATH.match(urllib.parse.urlsplit(self.path).path)
        if not match:
            self.answer(404, {"message": "404 Not Found"})
        elif self.headers.get("PRIVATE-TOKEN") != self.server.token:
            self.answer(401, {"message": "401 Unauthorized"})
        else:
            return tags.setdefault(urllib.parse.unquote(match.group(1)), [])
        return None

    def do_GET(self):
        project_tags = self.project_tags()
        if project_tags is not None:
            self.answer(200, project_tags)

    def do_POST(self):
        project_tags = self.project_tags()
        if project_tags is None:
            return
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if self.headers.get("Content-Type", "").startswith("application/json"):
            fields = json.loads(body or "{}")
        else:
            fields = {key: values[0] for key, values in urllib.parse.parse_qs(body).items()}
        name, ref = fields.get("tag_name"), fields.get("ref")
        if not name or not ref:
            self.answer(400, {"message": "tag_name and ref are required"})
        elif any(tag["name"] == name for tag in project_tags):
            self.answer(400, {"message": "Tag %s already exists" % name})
        else:
            tag = {"name": name, "target": ref, "message": fields.get("message")}
            project_tags.append(tag)
            self.answer(201, tag)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.token = sys.argv[2]
    server.serve_forever()
