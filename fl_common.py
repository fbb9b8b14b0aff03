"""What client.py and server.py share: the line protocol with the Java side, the CIFAR-10 data,
the model, its weights on one line, and federated averaging.

Every line on stdout is read by the Java side as protocol; progress goes to stderr."""
import base64
import io
import os
import pickle
import sys

import numpy as np
import torch
from torch import nn
from torch.utils.data import DataLoader, Subset, TensorDataset


def log(text):
    print(text, file=sys.stderr, flush=True)


def answer(text):
    print(text, flush=True)


def read_line():
    """The next line from the Java side; the script ends at end of input."""
    line = sys.stdin.readline()
    if not line:
        sys.exit(0)
    return line.strip()


def setting(name, kind=int):
    """Reads one setting from the Java side and answers it with its name."""
    value = kind(read_line())
    answer('%s: %s' % (name, value))
    return value


def load_cifar(location, train):
    """The CIFAR-10 python version under location: the training batches, or the test batch."""
    folder = os.path.join(location, 'cifar-10-batches-py')
    names = sorted(n for n in os.listdir(folder) if n.startswith('data_batch_')) if train else ['test_batch']
    images, labels = [], []
    for name in names:
        with open(os.path.join(folder, name), 'rb') as f:
            batch = pickle.load(f, encoding='bytes')
        images.append(np.asarray(batch[b'data'], dtype=np.uint8).reshape(-1, 3, 32, 32))
        labels.extend(batch[b'labels'])
    x = torch.from_numpy(np.concatenate(images)).float().div(255).sub(0.5).div(0.5)
    return TensorDataset(x, torch.tensor(labels))


def share(dataset, index, clients):
    """Share index of clients: a contiguous slice, each sample in exactly one share."""
    n = len(dataset)
    return Subset(dataset, range(index * n // clients, (index + 1) * n // clients))


class Net(nn.Module):
    """A small CNN for 32x32 RGB images and 10 classes."""

    def __init__(self):
        super().__init__()
        self.features = nn.Sequential(
            nn.Conv2d(3, 6, 5), nn.ReLU(), nn.MaxPool2d(2),
            nn.Conv2d(6, 16, 5), nn.ReLU(), nn.MaxPool2d(2), nn.Flatten())
        self.classifier = nn.Sequential(
            nn.Linear(16 * 5 * 5, 120), nn.ReLU(), nn.Linear(120, 84), nn.ReLU(), nn.Linear(84, 10))

    def forward(self, x):
        return self.classifier(self.features(x))


def loader(dataset, batch_size, workers, shuffle=False):
    return DataLoader(dataset, batch_size=batch_size, shuffle=shuffle, num_workers=workers)


def encode(state):
    buffer = io.BytesIO()
    torch.save(state, buffer)
    return base64.b64encode(buffer.getvalue()).decode('ascii')


def decode(line):
    return torch.load(io.BytesIO(base64.b64decode(line)))


def average(states, sizes):
    """Federated averaging: each client's weights count by the size of its share."""
    total = sum(sizes)
    return {key: sum(state[key] * (size / total) for state, size in zip(states, sizes)) for key in states[0]}


def accuracy(model, batches):
    model.eval()
    correct = total = 0
    with torch.no_grad():
        for x, y in batches:
            correct += (model(x).argmax(1) == y).sum().item()
            total += len(y)
    return 100.0 * correct / max(total, 1)
