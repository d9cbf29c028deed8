#!/usr/bin/python3
"""Stand-in for an IP camera: serves an RTSP stream of a test picture (H.264, 320x240, 15 fps)
on 127.0.0.1 with GStreamer's RTSP server. Debian's python3-gi is needed, so run it with
/usr/bin/python3:  /usr/bin/python3 stubs/camera.py [--port 8554]   ->  rtsp://127.0.0.1:8554/cam
"""
import argparse
import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer  # noqa: E402

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=8554)
args = ap.parse_args()

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service(str(args.port))
factory = GstRtspServer.RTSPMediaFactory()
# A key frame every second, so ffmpeg's 2 s HLS segments can be cut.
factory.set_launch(
    "( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=15/1 "
    "! x264enc tune=zerolatency speed-preset=ultrafast key-int-max=15 bitrate=256 "
    "! rtph264pay name=pay0 pt=96 config-interval=1 )")
factory.set_shared(True)
server.get_mount_points().add_factory("/cam", factory)
if server.attach(None) == 0:
    raise SystemExit("camera: cannot listen on 127.0.0.1:%d" % args.port)
print("camera: rtsp://127.0.0.1:%d/cam" % args.port, flush=True)
GLib.MainLoop().run()
