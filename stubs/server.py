#!/usr/bin/env python3
"""Stand-in for the music backend (https://music-backend.example/public/), which can't be had here.

A small working server on the standard library alone, for runs and tests on this machine:
  GET  /public/mobile-home     the HomeResponse JSON: a list per category (rumahhanum, lagute, laguai,
                               ukreasi; bestsong takes every other category), each by play_count,
                               and featured, the most played song
  GET  /public/search?q=       the songs whose title contains q, ignoring case
  POST /public/upload          multipart title, duration, category, audio (file) and cover (optional
                               file); adds the song to the catalogue and answers a JSON object of strings
  GET  /public/audio/<id>      the song's audio: the uploaded file, or a short generated WAV tone
  GET  /public/cover/<id>      an uploaded cover
The catalogue is seeded from catalogue.json beside this file and kept in memory.
Usage: python3 stubs/server.py [port]   (default 8765, on 127.0.0.1)
"""
import email.parser
import email.policy
import io
import json
import math
import os
import struct
import sys
import threading
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CATEGORIES = ["rumahhanum", "lagute", "laguai", "ukreasi"]

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")) as f:
    songs = json.load(f)
files = {}  # (kind, id) -> (content type, bytes) of uploads
lock = threading.Lock()


def tone(song_id):
    """Three seconds of a 16-bit mono sine at 8 kHz, its pitch set by the song's id."""
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        freq = 220 + 40 * song_id
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / 8000)))
                               for i in range(3 * 8000)))
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return f"http://{self.headers.get('Host')}/public/"

    def song_json(self, song):
        out = dict(song, audio_url=f"{self.base()}audio/{song['id']}")
        out["cover_url"] = f"{self.base()}cover/{song['id']}" if ("cover", song["id"]) in files else None
        return out

    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        with lock:
            catalogue = list(songs)
        if url.path == "/public/mobile-home":
            by_plays = sorted(catalogue, key=lambda s: -s["play_count"])
            home = {c: [self.song_json(s) for s in by_plays if s["category"] == c] for c in CATEGORIES}
            home["bestsong"] = [self.song_json(s) for s in by_plays if s["category"] not in CATEGORIES]
            home["featured"] = self.song_json(by_plays[0]) if by_plays else None
            self.send(200, home)
        elif url.path == "/public/search":
            q = parse_qs(url.query).get("q", [""])[0].lower()
            self.send(200, [self.song_json(s) for s in catalogue if q in s["title"].lower()])
        elif len(parts) == 3 and parts[:2] in (["public", "audio"], ["public", "cover"]) and parts[2].isdigit():
            kind, song_id = parts[1], int(parts[2])
            if (kind, song_id) in files:
                self.send(200, files[(kind, song_id)][1], files[(kind, song_id)][0])
            elif kind == "audio" and any(s["id"] == song_id for s in catalogue):
                self.send(200, tone(song_id), "audio/wav")
            else:
                self.send(404, {"error": "not found"})
        else:
            self.send(404, {"error": "not found"})

    def do_POST(self):
        if urlparse(self.path).path != "/public/upload":
            return self.send(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = f"Content-Type: {self.headers.get('Content-Type')}\r\n\r\n".encode()
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        fields, uploads = {}, {}
        for part in message.iter_parts() if message.is_multipart() else []:
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            if part.get_filename():
                uploads[name] = (part.get_content_type(), data)
            else:
                fields[name] = data.decode()
        title = fields.get("title", "").strip()
        if not title or "audio" not in uploads:
            return self.send(400, {"status": "error", "message": "title and audio are required"})
        with lock:
            song_id = max((s["id"] for s in songs), default=0) + 1
            songs.append({"id": song_id, "title": title, "category": fields.get("category") or "ukreasi",
                          "duration": int(fields.get("duration") or 0), "play_count": 0, "like_count": 0})
            for kind in ("audio", "cover"):
                if kind in uploads:
                    files[(kind, song_id)] = uploads[kind]
        self.send(200, {"status": "success", "message": "Lagu berhasil diupload", "id": str(song_id)})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"backend stand-in on http://127.0.0.1:{port}/public/", flush=True)
    server.serve_forever()
