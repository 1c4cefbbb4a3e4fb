#!/usr/bin/env python3
"""STAND-IN: the podcast host and the SHOUTcast-style stream server that the audio screens reach
(outside programs that can't be had here). Python 3 standard library only; it serves its media
folder for real:

  GET /<folder>/podcast.xml  an RSS 2.0 feed of the .mp3 files in <media>/<folder>
  GET /<folder>/<file>       one .mp3 file of <media>/<folder>
  GET /stream                a live stream: the .mp3 files under <media>, one after another, over and over
  GET /7.html                the stream's one-line status page, as TrackInfoLoader parses it

Run from the project's root:
  python3 stubs/media_server.py [--port 8090] [--media src/main/assets] [--max-listeners 32]
"""
import argparse
import os
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import quote, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

ENCODINGS = {0: "latin-1", 1: "utf-16", 2: "utf-16-be", 3: "utf-8"}
# Bitrates in kbps by bitrate index 1..14: (MPEG-1 or not, layer) -> table.
BITRATES = {
    (True, 1): (32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448),
    (True, 2): (32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),
    (True, 3): (32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),
    (False, 1): (32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),
    (False, 2): (8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),
}
BITRATES[False, 3] = BITRATES[False, 2]


def syncsafe(b):
    return (b[0] << 21) | (b[1] << 14) | (b[2] << 7) | b[3]


def id3v2_end(data):
    """Where the audio starts: after an ID3v2 tag (header, body and v2.4 footer), else 0."""
    if data[:3] != b"ID3" or len(data) < 10:
        return 0
    return 10 + syncsafe(data[6:10]) + (10 if data[5] & 0x10 else 0)


def tags(data):
    """The ID3 text frames of an MP3 file: {'TIT2': title, ...}; ID3v1 fills what v2 lacks."""
    found = {}
    if data[:3] == b"ID3" and data[3] in (3, 4):
        version, pos, end = data[3], 10, min(id3v2_end(data), len(data))
        if data[5] & 0x40:  # extended header: v2.3 size excludes its own 4 bytes, v2.4 includes them
            pos += syncsafe(data[10:14]) if version == 4 else 4 + struct.unpack(">I", data[10:14])[0]
        while pos + 10 <= end and data[pos:pos + 1].isalpha():
            frame = data[pos:pos + 4].decode("latin-1")
            size = syncsafe(data[pos + 4:pos + 8]) if version == 4 else struct.unpack(">I", data[pos + 4:pos + 8])[0]
            body = data[pos + 10:pos + 10 + size]
            if frame.startswith("T") and body and body[0] in ENCODINGS:
                text = body[1:].decode(ENCODINGS[body[0]], "replace").split("\0")[0].strip()
                if text:
                    found.setdefault(frame, text)
            pos += 10 + size
    if len(data) >= 128 and data[-128:-125] == b"TAG":
        for frame, start in (("TIT2", 3), ("TPE1", 33), ("TALB", 63)):
            text = data[-128 + start:-128 + start + 30].split(b"\0")[0].decode("latin-1").strip()
            if text:
                found.setdefault(frame, text)
    return found


def bitrate(data):
    """The bitrate in kbps of the first MPEG audio frame after any ID3v2 tag; 0 when none is found."""
    for i in range(id3v2_end(data), len(data) - 3):
        if data[i] != 0xFF or data[i + 1] & 0xE0 != 0xE0:
            continue
        version, layer = (data[i + 1] >> 3) & 3, 4 - ((data[i + 1] >> 1) & 3)
        index, rate = data[i + 2] >> 4, (data[i + 2] >> 2) & 3
        if version != 1 and layer != 4 and 0 < index < 15 and rate != 3:
            return BITRATES[version == 3, layer][index - 1]
    return 0


def title(path):
    return tags(path.read_bytes()).get("TIT2", path.name)


class Station:
    """The stream's state: open listeners, their peak, the addresses seen, the file on air."""

    def __init__(self, media, max_listeners):
        self.media, self.max_listeners = media, max_listeners
        self.lock = threading.Lock()
        self.listeners = self.peak = 0
        self.addresses = set()
        self.on_air = None

    def playlist(self):
        return sorted(p for p in self.media.rglob("*.mp3") if p.is_file())

    def status(self):
        with self.lock:
            on_air = self.on_air or next(iter(self.playlist()), None)
            counts = (self.listeners, 1, self.peak, self.max_listeners, len(self.addresses))
        kbps, song = (bitrate(on_air.read_bytes()), title(on_air)) if on_air else (0, "")
        return ",".join(str(n) for n in counts + (kbps,)) + "," + song


class Handler(BaseHTTPRequestHandler):
    station = None  # set by main

    def do_GET(self):
        try:
            path = unquote(urlsplit(self.path).path)
            parts = path.strip("/").split("/")
            if path == "/stream":
                self.stream()
            elif path == "/7.html":
                self.send(f"<html><body>{self.station.status()}</body></html>".encode(), "text/html; charset=utf-8")
            elif len(parts) == 2 and parts[1] == "podcast.xml":
                self.feed(parts[0])
            elif len(parts) == 2 and parts[1].endswith(".mp3") and self.inside(path).is_file():
                self.send(self.inside(path).read_bytes(), "audio/mpeg")
            else:
                self.send_error(404)
        except (BrokenPipeError, ConnectionResetError):
            pass  # the client went away

    def inside(self, path):
        """The path under the media folder; the media folder itself when it would lead outside it."""
        media = self.station.media.resolve()
        target = (media / path.lstrip("/")).resolve()
        return target if media in target.parents else media

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def feed(self, folder):
        directory = self.inside("/" + folder)
        if not directory.is_dir() or directory == self.station.media.resolve():
            self.send_error(404)
            return
        host = self.headers.get("Host", f"localhost:{self.server.server_port}")
        items = []
        for mp3 in sorted(p for p in directory.glob("*.mp3") if p.is_file()):
            found = tags(mp3.read_bytes())
            about = ", ".join(found[f] for f in ("TPE1", "TALB") if f in found) or mp3.name
            url = f"http://{host}/{quote(folder)}/{quote(mp3.name)}"
            items.append(f"<item><title>{escape(found.get('TIT2', mp3.name))}</title>"
                         f"<description>{escape(about)}</description>"
                         f"<enclosure url={quoteattr(url)} type=\"audio/mpeg\" length=\"{mp3.stat().st_size}\"/></item>")
        feed = ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel>'
                f"<title>{escape(folder)}</title><link>{escape(f'http://{host}/{quote(folder)}/podcast.xml')}</link>"
                f"<description>{escape(folder)}</description>\n" + "\n".join(items) + "\n</channel></rss>\n")
        self.send(feed.encode(), "application/rss+xml; charset=utf-8")

    def stream(self):
        station = self.station
        if not station.playlist():
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.end_headers()
        with station.lock:
            station.listeners += 1
            station.peak = max(station.peak, station.listeners)
            station.addresses.add(self.client_address[0])
        try:
            while True:
                for mp3 in station.playlist():
                    data = mp3.read_bytes()
                    with station.lock:
                        station.on_air = mp3
                    step = (bitrate(data) or 128) * 1000 // 8 // 4  # a quarter second of audio
                    for i in range(0, len(data), step):  # sent in real time, as a live stream is
                        self.wfile.write(data[i:i + step])
                        time.sleep(len(data[i:i + step]) / step / 4)
        finally:
            with station.lock:
                station.listeners -= 1


def main():
    parser = argparse.ArgumentParser(description="Stand-in podcast host and stream server.")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--media", default="src/main/assets")
    parser.add_argument("--max-listeners", type=int, default=32)
    args = parser.parse_args()
    Handler.station = Station(Path(args.media), args.max_listeners)
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print(f"Serving {os.path.abspath(args.media)} on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
