#!/usr/bin/env python3
"""Stand-in for the ordering system (the real one is not available). It keeps the tickets of each
list mode, starting from stubs/ordering/tickets-<mode>.json (its own copies while it runs, never
written back), does the ordering system's part of each message that goKDS sends on wo/kds/<topic>,
then publishes a broadcastTicketList of the message's list mode on wo/kds/<topic>/:
  updateTicket                   nothing more
  printItem                      the dishes of printList are done: they leave the list (a ticket
                                 with no dish left goes) and join the history, list mode 1,
                                 with KdsStatus 1
  changeStatus with pendingList  those dishes leave the history and go back to list mode 0
  changeStatus with orderId      that ticket's KdsStatus (list mode 2, with its dismissTime for 2)
                                 or each of its dishes' KdsStatus (list mode 3) becomes newStatus
  lockGroup                      the dishes of DishList get the next group number not in use
It prints what it did in one line, and prints every other message (wo/bot/<bot>/unlock).
Needs Debian's mosquitto clients and the broker on 127.0.0.1:1883 (MQTT_PORT to change the port).
"""
import json, os, subprocess, time

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = os.environ.get('MQTT_PORT', '1883')
lists = {}


def tickets(mode):
    if mode not in lists:
        try:
            with open(os.path.join(HERE, 'ordering', 'tickets-%d.json' % mode)) as f:
                lists[mode] = json.load(f)
        except OSError:
            lists[mode] = []
    return lists[mode]


def take(mode, refs):
    """Takes the dishes that refs name (orderNo, seq, round) and their modifiers out of a list."""
    taken = []
    for ticket in list(tickets(mode)):
        keys = {(r['seq'], r['round']) for r in refs if r['orderNo'] == ticket['Id']}
        dishes = [d for d in ticket['Item'] if (d['Seq'], d['Round']) in keys]
        if dishes:
            modifiers = [m for m in ticket.get('Modifier', []) if (m['Seq'], m['Round']) in keys]
            ticket['Item'] = [d for d in ticket['Item'] if d not in dishes]
            ticket['Modifier'] = [m for m in ticket.get('Modifier', []) if m not in modifiers]
            if not ticket['Item']:
                tickets(mode).remove(ticket)
            taken.append((ticket, dishes, modifiers))
    return taken


def put(mode, taken, status):
    """Adds taken dishes to a list with that KdsStatus, under their ticket (a copy of its header when new)."""
    for ticket, dishes, modifiers in taken:
        target = next((t for t in tickets(mode) if t['Id'] == ticket['Id']), None)
        if target is None:
            target = dict(ticket, Item=[], Modifier=[])
            tickets(mode).append(target)
        for dish in dishes:
            dish['KdsStatus'] = status
        target['Item'] += dishes
        target['Modifier'] = target.get('Modifier', []) + modifiers
    return sum(len(dishes) for _, dishes, _ in taken)


def handle(topic, message):
    action, mode = message.get('action'), message.get('updateListMode')
    if action == 'printItem':
        did = '%d dishes done, to the history' % put(1, take(mode, message['printList']), 1)
    elif action == 'changeStatus' and 'pendingList' in message:
        did = '%d dishes back to list mode 0' % put(0, take(mode, message['pendingList']), message['newStatus'])
    elif action == 'changeStatus':
        changed = [t for t in tickets(mode) if t['Id'] == message['orderId']]
        for ticket in changed:
            if mode == 3:
                for dish in ticket['Item']:
                    dish['KdsStatus'] = message['newStatus']
            else:
                ticket['KdsStatus'] = message['newStatus']
                if message['newStatus'] == 2:
                    ticket['dismissTime'] = time.strftime('%H:%M:%S')
        did = '%s status %d' % (message['orderId'] if changed else 'no ticket', message['newStatus'])
    elif action == 'lockGroup':
        dishes = [d for t in tickets(mode) for d in t['Item'] for r in message['DishList']
                  if (r['orderNo'], r['Seq'], r['Round']) == (t['Id'], d['Seq'], d['Round'])]
        group = max([d['Group'] for t in tickets(mode) for d in t['Item'] if d['Group'] != -1], default=0) + 1
        for dish in dishes:
            dish['Group'] = group
        did = '%d dishes in group %d' % (len(dishes), group) if dishes else 'no dish'
    elif action == 'updateTicket':
        did = 'answered'
    else:
        print(topic, json.dumps(message), flush=True)
        return
    topic = topic.rstrip('/') + '/'
    subprocess.run(['mosquitto_pub', '-h', '127.0.0.1', '-p', PORT, '-t', topic, '-m', json.dumps(
        {'action': 'broadcastTicketList', 'updateListMode': mode, 'list': tickets(mode)})])
    print('%s on %s (list mode %s): %s' % (action, topic, mode, did), flush=True)


sub = subprocess.Popen(['mosquitto_sub', '-h', '127.0.0.1', '-p', PORT, '-v', '-t', 'wo/kds/#', '-t', 'wo/bot/#'],
                       stdout=subprocess.PIPE, text=True)
for line in sub.stdout:
    topic, _, payload = line.rstrip('\n').partition(' ')
    try:
        message = json.loads(payload)
    except ValueError:
        message = None
    if not isinstance(message, dict):
        print(topic, payload, flush=True)
    elif message.get('action') != 'broadcastTicketList':
        handle(topic, message)
