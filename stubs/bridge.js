// Stand-in for a WalletConnect v1 bridge server: a WebSocket relay on 127.0.0.1:PORT. Frames are
// JSON {topic, type, payload, silent}: "sub" subscribes the socket to the topic and hands it the
// frames queued there; "pub" goes to the topic's subscribers, or is queued while there are none.
const { WebSocketServer } = require("ws");

const port = Number(process.argv[2] || 5001);
const subscribers = new Map(); // topic -> Set of sockets
const queued = new Map(); // topic -> frames

new WebSocketServer({ host: "127.0.0.1", port }).on("connection", (socket) => {
  socket.on("message", (data) => {
    let frame;
    try {
      frame = JSON.parse(data.toString());
    } catch (e) {
      return;
    }
    const listeners = subscribers.get(frame.topic) || new Set();
    if (frame.type === "sub") {
      subscribers.set(frame.topic, listeners.add(socket));
      (queued.get(frame.topic) || []).forEach((text) => socket.send(text));
      queued.delete(frame.topic);
    } else if (frame.type === "pub") {
      const text = JSON.stringify(frame);
      if (listeners.size) listeners.forEach((listener) => listener.send(text));
      else queued.set(frame.topic, [...(queued.get(frame.topic) || []), text]);
    }
  });
  socket.on("close", () => subscribers.forEach((listeners) => listeners.delete(socket)));
});
console.log(`bridge on ws://127.0.0.1:${port}`);
