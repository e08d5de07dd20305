// Stand-in for CamFinger's image-processing server. It computes no camera fingerprints: it does
// just what the app reads back. Each Image gets its count; 20 training images make a Pattern row;
// a comparison image gets userPatternPCE against its user's Pattern; a Comparison job gets a
// Comparison row against a random row of another user. The score is 100 where both rows belong to
// the same user, else 0.
const TRAINING_IMAGE_COUNT = 20;
const master = { useMasterKey: true };

function score(own, other) {
  return own.get('user').id === other.get('user').id ? 100 : 0;
}

async function scoreImages(images, pattern) {
  for (const image of images) {
    image.set('userPatternPCE', score(image, pattern));
  }
  await Parse.Object.saveAll(images, master);
}

Parse.Cloud.afterSave('Image', async (request) => {
  const image = request.object;
  if (image.has('count')) {
    return;
  }
  const user = image.get('user');
  image.set('count', await new Parse.Query('Image').equalTo('user', user).count(master));
  let pattern = await new Parse.Query('Pattern').equalTo('user', user).first(master);
  if (pattern && !image.get('trainingData')) {
    image.set('userPatternPCE', score(image, pattern));
  }
  await image.save(null, master);

  if (pattern) {
    return;
  }
  const trainingImages = await new Parse.Query('Image').equalTo('user', user)
    .equalTo('trainingData', true).count(master);
  if (trainingImages >= TRAINING_IMAGE_COUNT) {
    pattern = await new Parse.Object('Pattern').save({ user, imageCount: trainingImages }, master);
    // Comparison images that arrived before the pattern are scored now.
    await scoreImages(await new Parse.Query('Image').equalTo('user', user)
      .equalTo('trainingData', false).doesNotExist('userPatternPCE').find(master), pattern);
  }
});

Parse.Cloud.afterSave('Job', async (request) => {
  const job = request.object;
  if (request.original || job.has('comparison') || job.get('func') !== 'compareTypeToRandomType') {
    return;
  }
  const ownType = job.get('ownType');
  const otherType = job.get('otherType');
  const ownQueries = [new Parse.Query(ownType).equalTo('objectId', job.get('ownId'))];
  if (ownType === 'Image') {
    ownQueries.push(new Parse.Query(ownType).equalTo('filename', job.get('ownId')));
  }
  const own = await Parse.Query.or(...ownQueries).equalTo('user', job.get('user')).first(master);
  if (!own) {
    return;
  }
  const others = await new Parse.Query(otherType).notEqualTo('user', own.get('user')).find(master);
  if (others.length === 0) {
    // No other user has such a row yet: the job stays pending.
    return;
  }
  const other = others[Math.floor(Math.random() * others.length)];
  // own and other may be an Image or a Pattern; one column holds pointers of one class only, so
  // both are stored as {className, objectId}.
  const comparison = await new Parse.Object('Comparison').save({
    pce: score(own, other),
    own: { className: own.className, objectId: own.id },
    other: { className: other.className, objectId: other.id },
  }, master);
  job.set('comparison', comparison);
  job.set('otherUser', other.get('user'));
  await job.save(null, master);
});
