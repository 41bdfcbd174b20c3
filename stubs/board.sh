#!/usr/bin/env bash
# Stand-in for the robot's board, not the real device: makes a virtual serial port (a pty) at the
# path given and answers each command that ends in '\r' with the same text ended by '\n'.
# It runs until it is stopped. Usage: stubs/board.sh PATH
exec socat PTY,link="$1",raw,echo=0 EXEC:"stdbuf -o0 tr '\r' '\n'"
