// Stand-in for the PC game server, which this project does not rebuild. It listens on
// 127.0.0.1 at the port given as the first argument (5002 when none), path /ws; each new
// connection gets the lowest free slot of 1 and 2 and is sent
// {"type":"slot_assigned","player":N}; a closed connection frees its slot. Every text frame
// received is printed on one line, prefixed with the connection's slot.
const { WebSocketServer } = require('ws');

const port = Number(process.argv[2] || 5002);
const slots = new Set();
const server = new WebSocketServer({ host: '127.0.0.1', port, path: '/ws' });

server.on('connection', (socket) => {
  const slot = [1, 2].find((n) => !slots.has(n));
  if (slot) {
    slots.add(slot);
    socket.send(JSON.stringify({ type: 'slot_assigned', player: slot }));
  }
  const name = slot ? `P${slot}` : 'P?';
  console.log(`${name} connected`);
  socket.on('message', (data, isBinary) => {
    if (!isBinary) console.log(`${name} ${data.toString()}`);
  });
  socket.on('close', () => {
    if (slot) slots.delete(slot);
    console.log(`${name} disconnected`);
  });
});

server.on('listening', () => console.log(`Game server stand-in on ws://127.0.0.1:${port}/ws`));
