#!/usr/bin/env bash
# Stand-in update servers (placeholder until the servers are written).
exit 0
