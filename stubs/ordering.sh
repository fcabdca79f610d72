#!/bin/bash
# Stand-in for the ordering system (the real one is not available): answers each updateTicket
# request on wo/kds/<topic> with a broadcastTicketList on wo/kds/<topic>/ for the list mode asked,
# taken from stubs/ordering/tickets-<mode>.json, and prints every other message it receives
# (printItem, changeStatus, lockGroup, unlock). Needs Debian's mosquitto clients and the broker
# on 127.0.0.1:1883 (MQTT_PORT to change the port).
cd "$(dirname "$0")"
PORT=${MQTT_PORT:-1883}
mosquitto_sub -h 127.0.0.1 -p "$PORT" -v -t 'wo/kds/#' -t 'wo/bot/#' | while read -r topic message; do
    case "$message" in
        *'"action":"broadcastTicketList"'*) ;;
        *'"action":"updateTicket"'*)
            mode=$(sed -n 's/.*"updateListMode":\([0-9]*\).*/\1/p' <<< "$message")
            list=$(tr -d '\n' < "ordering/tickets-$mode.json" 2>/dev/null || echo '[]')
            mosquitto_pub -h 127.0.0.1 -p "$PORT" -t "${topic%/}/" \
                -m "{\"action\":\"broadcastTicketList\",\"updateListMode\":$mode,\"list\":$list}"
            echo "answered updateTicket on $topic (list mode $mode)";;
        *) echo "$topic $message";;
    esac
done
