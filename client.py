"""The client's Python half: CentralizedFL (client) drives it line by line over stdin and stdout."""
import torch
from torch import nn

from fl_common import Net, answer, decode, encode, load_cifar, loader, log, read_line, setting, share

data = setting('Data location', str)
batch_size = setting('Batch size')
workers = setting('Workers')

# after registering with the server
rounds = setting('Rounds')
epochs = setting('Local epochs')
index = setting('Index')

clients = int(read_line())
answer('ok' if index < clients else 'not ready')
answer('Client %d of %d in the training' % (index, clients))

read_line()  # Start
answer('Loading share %d of %d' % (index, clients))
train_set = share(load_cifar(data, True), index, clients)
answer(len(train_set))

model = Net()
batches = loader(train_set, batch_size, workers, shuffle=True)
criterion = nn.CrossEntropyLoss()
for round_number in range(1, rounds + 1):
    model.load_state_dict(decode(read_line()))
    model.train()
    optimizer = torch.optim.SGD(model.parameters(), lr=0.001, momentum=0.9)
    for epoch in range(epochs):
        total = 0.0
        for x, y in batches:
            optimizer.zero_grad()
            loss = criterion(model(x), y)
            loss.backward()
            optimizer.step()
            total += loss.item()
        log('Round %d, epoch %d: loss %.4f' % (round_number, epoch + 1, total / max(len(batches), 1)))
    answer(encode(model.state_dict()))
read_line()  # ends at end of input: the Java side closes it when training ends
